/*
 * Shows a station's address, a grid of its columns and, once a column is picked, a grid of that
 * column's fuels, so the user can choose a column and a fuel before moving on. The selected
 * column, the selected fuel, the column list, the view model and the navigation arguments all live
 * on the parent FuelStationDetailFragment, and this fragment reads and writes them through
 * repeated casts of parentFragment. Two LiveData observers feed it: the station structure rebuilds
 * the column list, and the fuel prices overwrite prices in that list. Both then reset every
 * selection through updateUIWithNewData. The next button and pager swiping are enabled only while
 * both a column and a fuel are selected.
 */
package ru.bratanor.park47.domain.ui.fuel_station_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.yandex.metrica.YandexMetrica
import ru.bratanor.park47.MainActivity
import ru.bratanor.park47.R
import ru.bratanor.park47.data.remote.models_fuels.ColumnInfoBenzuber
import ru.bratanor.park47.data.remote.models_fuels.FuelPriceFuelUp
import ru.bratanor.park47.data.remote.models_fuels.findFuelById
import ru.bratanor.park47.databinding.FragmentFuelStationDetailFirstStageBinding
import ru.bratanor.park47.domain.adapters.ColumnFuelClickListener
import ru.bratanor.park47.domain.adapters.ColumnsListAdapter
import ru.bratanor.park47.domain.adapters.FuelsListAdapter
import ru.bratanor.park47.domain.adapters.StationColumnItemListener
import ru.bratanor.park47.domain.models.ColumnInfoDomain
import ru.bratanor.park47.domain.models.FuelInfoDomain
import ru.bratanor.park47.utils.killAuth

/**
 * Must be hosted as a child of FuelStationDetailFragment, because every parentFragment cast here
 * throws ClassCastException otherwise.
 */
class FirstStageFragment : Fragment() {
    /**
     * Assigned in onCreateView; the adapters below are assigned in the two setup methods, and
     * touching any of them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentFuelStationDetailFirstStageBinding
    private lateinit var fuelsAdapter: FuelsListAdapter
    private lateinit var columnsAdapter: ColumnsListAdapter
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFuelStationDetailFirstStageBinding.inflate(inflater, container, false)
        binding.address.text = (parentFragment as FuelStationDetailFragment).args.address
        binding.nextButton.setOnClickListener {
            (parentFragment as FuelStationDetailFragment).nextStage()
        }
        // Both adapters have to exist before the observers start, because a delivered LiveData
        // value calls updateUIWithNewData, which uses both adapters.
        setupFuelsRecycler()
        setupColumnsRecycler()
        // Runs before any data arrives, so the next button starts hidden and pager swiping starts
        // disabled while nothing is selected.
        setNextButtonVisibility()
        observeStationStructureChange()
        observeStationFuelPriceChange()
        return binding.root
    }

    companion object {
        @JvmStatic
        fun newInstance() = FirstStageFragment()
    }

    private fun setupFuelsRecycler() {
        binding.fuelRecycler.setHasFixedSize(true)
        binding.fuelRecycler.layoutManager =
            GridLayoutManager(context, 4, LinearLayoutManager.VERTICAL, false)
        // Highlights are repainted directly on the old and new view holders.
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // safe calls simply skip those rows.
        fuelsAdapter = FuelsListAdapter(ColumnFuelClickListener { fuel, position ->
            val oldFuel = fuelsAdapter.selectedItemPosition?.let { oldPosition ->
                binding.fuelRecycler.findViewHolderForAdapterPosition(oldPosition) as? FuelsListAdapter.FuelViewHolder
            }
            val newFuel = binding.fuelRecycler.findViewHolderForAdapterPosition(position) as? FuelsListAdapter.FuelViewHolder

            oldFuel?.binding?.root?.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_bg)
            oldFuel?.binding?.fuelPrice?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_fuels_list_item_title
                )
            )
            oldFuel?.binding?.fuelTitle?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_fuels_list_item_title
                )
            )

            newFuel?.binding?.root?.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_selected_bg)
            newFuel?.binding?.fuelPrice?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_fuels_list_item_title_selected
                )
            )
            newFuel?.binding?.fuelTitle?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_fuels_list_item_title_selected
                )
            )

            // The new position is stored only after the old row has been repainted, because that
            // repaint reads the previous position.
            fuelsAdapter.selectedItemPosition = position
            (parentFragment as FuelStationDetailFragment).selectedFuel = fuel

            (parentFragment as FuelStationDetailFragment).selectedColumn?.let {
                (parentFragment as FuelStationDetailFragment).viewModel.pingColumn(
                    (parentFragment as FuelStationDetailFragment).args.stationId,
                    it.columnId,
                    fuel.id,
                    (parentFragment as FuelStationDetailFragment).args.apiKey,
                    (parentFragment as FuelStationDetailFragment).args.service
                )
            }
            setNextButtonVisibility()
            (parentFragment as FuelStationDetailFragment).progressFirstStageStatus()
        })
        binding.fuelRecycler.adapter = fuelsAdapter
        binding.fuelRecycler.isNestedScrollingEnabled = false
    }

    private fun setupColumnsRecycler() {
        binding.columnRecycler.setHasFixedSize(true)
        binding.columnRecycler.layoutManager =
            GridLayoutManager(requireContext(), 5, LinearLayoutManager.VERTICAL, false)
        // Picking a column replaces the fuel grid with that column's fuels and drops any fuel
        // chosen for the previous column.
        columnsAdapter = ColumnsListAdapter(StationColumnItemListener { column, position ->
            val oldColumn = columnsAdapter.selectedPosition?.let { oldPosition ->
                binding.columnRecycler.findViewHolderForAdapterPosition(oldPosition) as? ColumnsListAdapter.ColumnViewHolder
            }

            val newColumn = binding.columnRecycler
                .findViewHolderForAdapterPosition(position) as? ColumnsListAdapter.ColumnViewHolder
            oldColumn?.binding?.root?.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_bg)
            oldColumn?.binding?.columnNumber?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_columns_list_item_title
                )
            )

            newColumn?.binding?.root?.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.f_fuels_list_item_row_selected_bg)
            newColumn?.binding?.columnNumber?.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.f_columns_list_item_title_selected
                )
            )

            showFuelRelatedViews()
            // The fuel position is cleared, and the list is set to null before the new fuels are
            // submitted, so no fuel row stays highlighted from the previous column.
            fuelsAdapter.selectedItemPosition = null
            fuelsAdapter.submitList(null)
            fuelsAdapter.submitList(column.fuels)
            columnsAdapter.selectedPosition = position
            // Layout and redraw are requested on the fuel label and grid, which
            // showFuelRelatedViews has just turned from GONE to VISIBLE.
            binding.fuelLabel.requestLayout()
            binding.fuelLabel.invalidate()
            binding.fuelRecycler.requestLayout()
            binding.fuelRecycler.invalidate()
            (parentFragment as FuelStationDetailFragment).selectedFuel = null
            (parentFragment as FuelStationDetailFragment).selectedColumn = column
            setNextButtonVisibility()
            (parentFragment as FuelStationDetailFragment).progressFirstStageStatus()


        })
        binding.columnRecycler.adapter = columnsAdapter
        binding.columnRecycler.isNestedScrollingEnabled = false
    }

    /**
     * Reads both selections from the parent. Example: column set but fuel null gives GONE, and
     * stagesViewPager swiping is disabled, so the user cannot skip this stage by swiping.
     */
    private fun setNextButtonVisibility() {
        val selectedColumn = (parentFragment as FuelStationDetailFragment).selectedColumn
        val selectedFuel = (parentFragment as FuelStationDetailFragment).selectedFuel
        binding.nextButton.visibility =
            if (selectedFuel != null && selectedColumn != null) View.VISIBLE else View.GONE
        (parentFragment as FuelStationDetailFragment).binding.stagesViewPager.isUserInputEnabled =
            !(selectedFuel == null || selectedColumn == null)
    }

    private fun showFuelRelatedViews() {
        binding.fuelLabel.visibility = View.VISIBLE
        binding.fuelRecycler.visibility = View.VISIBLE
    }

    private fun hideFuelRelatedViews() {
        binding.fuelLabel.visibility = View.GONE
        binding.fuelRecycler.visibility = View.GONE
    }

    /**
     * Rebuilds the parent's columns from the structure response, but only when the code is 200 and
     * the list is non-null; any other response leaves the current columns and UI untouched.
     */
    private fun observeStationStructureChange() {
        (parentFragment as FuelStationDetailFragment).viewModel.getStationStructure().observe(viewLifecycleOwner) {
            if (it !== null) {
                // The response is cast unchecked, so a list of another element type fails only
                // when its items are read inside the loop.
                val list = it.response as List<ColumnInfoBenzuber>?
                if (list !== null && it.code == 200) {
                    (parentFragment as FuelStationDetailFragment).columns.clear()
                    // Each item is mapped to the domain model. Ids, numbers and prices are stored
                    // as strings, and each product becomes a FuelInfoDomain of that column.
                    for (column in list) {
                        (parentFragment as FuelStationDetailFragment).columns.add(
                            ColumnInfoDomain(
                                columnId = column.columnId.toString(),
                                columnNumber = column.columnNumber.toString(),
                                columnLocked = column.columnLocked,
                                postpay = column.postpay,
                                fuels = column.products.map { product ->
                                    FuelInfoDomain(
                                        id = product.productId,
                                        title = product.productName,
                                        price = product.productPrice.toString()
                                    )
                                }
                            )
                        )
                    }
                    updateUIWithNewData((parentFragment as FuelStationDetailFragment).columns)
                }
            }
        }
    }

    /**
     * Every selection is reset because the new list's positions need not match the old ones. The
     * fuel grid is emptied and hidden until a column is clicked again.
     */
    private fun updateUIWithNewData(data: List<ColumnInfoDomain>) {
        (parentFragment as FuelStationDetailFragment).selectedFuel = null
        (parentFragment as FuelStationDetailFragment).selectedColumn = null
        columnsAdapter.selectedPosition = null
        fuelsAdapter.selectedItemPosition = null
        fuelsAdapter.submitList(null)
        // The column list is set to null before the new data is submitted, so every row is rebuilt
        // without a stale selected background.
        columnsAdapter.submitList(null)
        columnsAdapter.submitList(data)
        binding.columnRecycler.requestLayout()
        binding.columnRecycler.invalidate()
        hideFuelRelatedViews()
        setNextButtonVisibility()

    }

    /**
     * Applies price updates to the parent's existing columns; a 401 response instead logs the user
     * out.
     */
    private fun observeStationFuelPriceChange() {
        (parentFragment as FuelStationDetailFragment).viewModel.getStationFuelPrices()
            .observe(viewLifecycleOwner) {
                if (it !== null) {
                    // On 401 the app shows a toast, reports a YandexMetrica event, clears the
                    // stored auth through killAuth on the "preferences" shared preferences, starts
                    // MainActivity and finishes the current activity.
                    if (it.code == 401) {
                        val sharedPreferences =
                            (activity as AppCompatActivity).getSharedPreferences(
                                "preferences",
                                Context.MODE_PRIVATE
                            )
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.kill_auth_toast),
                            Toast.LENGTH_SHORT
                        ).show()
                        YandexMetrica.reportEvent(getString(R.string.kill_auth_toast))
                        sharedPreferences.killAuth()
                        startActivity(Intent(requireContext(), MainActivity::class.java))
                        (activity as AppCompatActivity).finish()
                    } else {
                        val list = it.response as List<FuelPriceFuelUp>?
                        if (list !== null && it.code == 200) {
                            // Prices are matched by fuel id across every column. A fuel absent
                            // from the price list gets a null price rather than keeping its old
                            // one.
                            for (column in (parentFragment as FuelStationDetailFragment).columns) {
                                for (fuel in column.fuels) {
                                    fuel.price = list.findFuelById(fuel.id)?.price
                                }
                            }
                            // Rebuilding the UI after a price update also clears any column and
                            // fuel the user had selected.
                            updateUIWithNewData((parentFragment as FuelStationDetailFragment).columns)
                        }
                    }
                }
            }
    }
}
