/*
 * Hand-written view bindings: each class looks up its views by id in an inflated root. Its
 * companion object inflates the layout and wraps the result, so callers write
 * XBinding.inflate(inflater, parent, false).
 */
package ru.bratanor.park47.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import ru.bratanor.park47.R

abstract class BindingInflater<B>(private val layout: Int, private val bind: (View) -> B) {
    /**
     * Only pass attachToParent false: when it is true, LayoutInflater returns the parent rather
     * than the new view, and bind would search the wrong root.
     */
    fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
        bind(inflater.inflate(layout, parent, attachToParent))
}

class FragmentFuelStationDetailBinding(val root: View) {
    /**
     * The !! makes construction throw NullPointerException at once if the layout lacks this id,
     * rather than on first use.
     */
    val firstStageProgress = root.findViewById<ProgressBar>(R.id.firstStageProgress)!!
    val stagesViewPager = root.findViewById<ViewPager2>(R.id.stagesViewPager)!!

    companion object : BindingInflater<FragmentFuelStationDetailBinding>(
        R.layout.fragment_fuel_station_detail, ::FragmentFuelStationDetailBinding)
}

class FragmentFuelStationDetailFirstStageBinding(val root: View) {
    val address = root.findViewById<TextView>(R.id.address)!!
    val columnRecycler = root.findViewById<RecyclerView>(R.id.columnRecycler)!!
    val fuelLabel = root.findViewById<TextView>(R.id.fuelLabel)!!
    val fuelRecycler = root.findViewById<RecyclerView>(R.id.fuelRecycler)!!
    val nextButton = root.findViewById<Button>(R.id.nextButton)!!

    companion object : BindingInflater<FragmentFuelStationDetailFirstStageBinding>(
        R.layout.fragment_fuel_station_detail_first_stage, ::FragmentFuelStationDetailFirstStageBinding)
}

class FColumnsListItemBinding(val root: View) {
    /**
     * The item layout's root must itself be the TextView; any other root type throws
     * ClassCastException here.
     */
    val columnNumber = root as TextView

    companion object : BindingInflater<FColumnsListItemBinding>(R.layout.f_columns_list_item, ::FColumnsListItemBinding)
}

class FFuelsListItemBinding(val root: View) {
    val fuelTitle = root.findViewById<TextView>(R.id.fuelTitle)!!
    val fuelPrice = root.findViewById<TextView>(R.id.fuelPrice)!!

    companion object : BindingInflater<FFuelsListItemBinding>(R.layout.f_fuels_list_item, ::FFuelsListItemBinding)
}
