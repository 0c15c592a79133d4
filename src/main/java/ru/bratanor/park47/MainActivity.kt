/*
 * Puts the station detail fragment full-window, passing the launching intent's extras to it as its
 * arguments.
 */
package ru.bratanor.park47

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ru.bratanor.park47.domain.ui.fuel_station_detail.FuelStationDetailFragment

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment with its state, which a new
        // replace here would throw away.
        if (savedInstanceState == null && intent.hasExtra("stationId")) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, FuelStationDetailFragment().apply { arguments = intent.extras })
                .commit()
        }
    }
}
