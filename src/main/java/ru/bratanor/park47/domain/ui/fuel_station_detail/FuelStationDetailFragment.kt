/*
 * Hosts a station's detail screen as a two-page ViewPager2 and keeps the user's column and fuel
 * choice, which a progress bar counts. The ViewModel fetches columns and then prices once on a
 * background thread, posting each to LiveData. Because prices are requested only after the columns
 * are posted, the prices arriving means the columns were posted first.
 */
package ru.bratanor.park47.domain.ui.fuel_station_detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import ru.bratanor.park47.data.remote.FuelsApi
import ru.bratanor.park47.data.remote.ResponseWrapper
import ru.bratanor.park47.databinding.FragmentFuelStationDetailBinding
import ru.bratanor.park47.domain.models.ColumnInfoDomain
import ru.bratanor.park47.domain.models.FuelInfoDomain
import kotlin.concurrent.thread

/**
 * Reads the four keys through a lookup function, so both a Bundle and a SavedStateHandle can feed
 * it; only address may be missing, and the others throw NullPointerException at construction.
 */
class FuelStationDetailFragmentArgs(argument: (String) -> String?) {
    val address = argument("address")
    val stationId = argument("stationId")!!
    val apiKey = argument("apiKey")!!
    val service = argument("service")!!
}

class FuelStationDetailFragment : Fragment() {
    lateinit var binding: FragmentFuelStationDetailBinding
    val args by lazy { FuelStationDetailFragmentArgs(requireArguments()::getString) }
    /**
     * The default fragment factory copies the fragment's arguments into the SavedStateHandle,
     * which is how the ViewModel sees the same keys; the ViewModel outlives configuration changes,
     * so the fetch runs once.
     */
    val viewModel by lazy { ViewModelProvider(this).get(FuelStationDetailViewModel::class.java) }
    val columns = mutableListOf<ColumnInfoDomain>()
    var selectedColumn: ColumnInfoDomain? = null
    var selectedFuel: FuelInfoDomain? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentFuelStationDetailBinding.inflate(inflater, container, false)
        binding.stagesViewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = 2
            override fun createFragment(position: Int) =
                if (position == 0) FirstStageFragment.newInstance() else Fragment()
        }
        return binding.root
    }

    fun nextStage() {
        binding.stagesViewPager.currentItem = binding.stagesViewPager.currentItem + 1
    }

    fun progressFirstStageStatus() {
        // Counts the choices made: 0 for none, 1 for a column, 2 for a column and a fuel.
        binding.firstStageProgress.progress = listOfNotNull(selectedColumn, selectedFuel).size
    }
}

class FuelStationDetailViewModel(arguments: SavedStateHandle) : ViewModel() {
    /**
     * A failed call posts null, which observers cannot tell apart from not yet loaded.
     */
    private val stationStructure = MutableLiveData<ResponseWrapper?>()
    private val stationFuelPrices = MutableLiveData<ResponseWrapper?>()

    init {
        val args = FuelStationDetailFragmentArgs { arguments[it] }
        thread {
            stationStructure.postValue(FuelsApi.getStationStructure(args.stationId, args.apiKey, args.service))
            stationFuelPrices.postValue(FuelsApi.getStationFuelPrices(args.stationId, args.apiKey, args.service))
        }
    }

    fun getStationStructure(): LiveData<ResponseWrapper?> = stationStructure

    fun getStationFuelPrices(): LiveData<ResponseWrapper?> = stationFuelPrices

    fun pingColumn(stationId: String, columnId: String, fuelId: String, apiKey: String, service: String) {
        thread { FuelsApi.pingColumn(stationId, columnId, fuelId, apiKey, service) }
    }
}
