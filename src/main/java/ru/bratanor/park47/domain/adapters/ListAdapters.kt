/*
 * Two RecyclerView list adapters, one for a station's columns and one for a column's fuels, built
 * the same way. Rows diff by equality, a nullable position field marks the highlighted row, and a
 * tap reports the item and its current position to a listener. The adapters never change the
 * selection themselves: the owner sets the position field and must notify the adapter so the
 * affected rows rebind.
 */
package ru.bratanor.park47.domain.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.bratanor.park47.R
import ru.bratanor.park47.databinding.FColumnsListItemBinding
import ru.bratanor.park47.databinding.FFuelsListItemBinding
import ru.bratanor.park47.domain.models.ColumnInfoDomain
import ru.bratanor.park47.domain.models.FuelInfoDomain

fun interface StationColumnItemListener {
    fun onClick(column: ColumnInfoDomain, position: Int)
}

fun interface ColumnFuelClickListener {
    fun onClick(fuel: FuelInfoDomain, position: Int)
}

/**
 * Uses equals for both checks, so with data-class items a changed field, such as a new price,
 * counts as a different item and is replaced rather than updated in place.
 */
private class EqualItemsCallback<T : Any> : DiffUtil.ItemCallback<T>() {
    override fun areItemsTheSame(oldItem: T, newItem: T) = oldItem == newItem
    override fun areContentsTheSame(oldItem: T, newItem: T) = oldItem == newItem
}

/**
 * The colors are resource ids resolved against the view's context; both lists share the same
 * background drawables.
 */
private fun View.highlight(selected: Boolean, titleColor: Int, selectedTitleColor: Int, vararg titles: TextView) {
    setBackgroundResource(if (selected) R.drawable.f_fuels_list_item_row_selected_bg else R.drawable.f_fuels_list_item_row_bg)
    titles.forEach { it.setTextColor(ContextCompat.getColor(context, if (selected) selectedTitleColor else titleColor)) }
}

class ColumnsListAdapter(private val listener: StationColumnItemListener) :
    ListAdapter<ColumnInfoDomain, ColumnsListAdapter.ColumnViewHolder>(EqualItemsCallback()) {
    /**
     * Null highlights no row, since no position equals null.
     */
    var selectedPosition: Int? = null

    class ColumnViewHolder(val binding: FColumnsListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ColumnViewHolder(FColumnsListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ColumnViewHolder, position: Int) = with(holder.binding) {
        val column = getItem(position)
        columnNumber.text = column.columnNumber
        root.highlight(position == selectedPosition, R.color.f_columns_list_item_title,
            R.color.f_columns_list_item_title_selected, columnNumber)
        /**
         * Reads bindingAdapterPosition at tap time because rows can move after binding; it is
         * NO_POSITION (-1) while the row is being removed.
         */
        root.setOnClickListener { listener.onClick(column, holder.bindingAdapterPosition) }
    }
}

class FuelsListAdapter(private val listener: ColumnFuelClickListener) :
    ListAdapter<FuelInfoDomain, FuelsListAdapter.FuelViewHolder>(EqualItemsCallback()) {
    var selectedItemPosition: Int? = null

    class FuelViewHolder(val binding: FFuelsListItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FuelViewHolder(FFuelsListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: FuelViewHolder, position: Int) = with(holder.binding) {
        val fuel = getItem(position)
        fuelTitle.text = fuel.title
        /**
         * A null price sets empty text, so a fuel without a price shows only its title.
         */
        fuelPrice.text = fuel.price
        root.highlight(position == selectedItemPosition, R.color.f_fuels_list_item_title,
            R.color.f_fuels_list_item_title_selected, fuelTitle, fuelPrice)
        root.setOnClickListener { listener.onClick(fuel, holder.bindingAdapterPosition) }
    }
}
