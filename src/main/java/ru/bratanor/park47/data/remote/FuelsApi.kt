/*
 * Makes blocking HttpURLConnection calls to the fuel service. Each call sends the API key as the
 * Authorization header and returns the status code, plus the body parsed by Gson into the
 * requested list type when the code is 200. An IOException, such as an unreachable host, yields
 * null instead of a wrapper. Callers run these calls off the main thread.
 */
package ru.bratanor.park47.data.remote

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import ru.bratanor.park47.data.remote.models_fuels.ColumnInfoBenzuber
import ru.bratanor.park47.data.remote.models_fuels.FuelPriceFuelUp
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL

/**
 * response is null for non-200 codes and for calls without a type; callers cast it to the list
 * type they asked for.
 */
class ResponseWrapper(val response: Any?, val code: Int)

/** The fuel service's calls; null when it can't be reached. */
object FuelsApi {
    /** A setting: the service's address. */
    var baseUrl = "http://localhost:8047/"

    /**
     * baseUrl must end with a slash: with service "fuel" and station "7" this fetches baseUrl +
     * "fuel/stations/7/columns".
     */
    fun getStationStructure(stationId: String, apiKey: String, service: String) =
        call("$service/stations/$stationId/columns", apiKey, "GET", object : TypeToken<List<ColumnInfoBenzuber>>() {}.type)

    fun getStationFuelPrices(stationId: String, apiKey: String, service: String) =
        call("$service/stations/$stationId/prices", apiKey, "GET", object : TypeToken<List<FuelPriceFuelUp>>() {}.type)

    fun pingColumn(stationId: String, columnId: String, fuelId: String, apiKey: String, service: String) =
        call("$service/stations/$stationId/columns/$columnId/ping?fuel=$fuelId", apiKey, "POST", null)

    private fun call(path: String, apiKey: String, method: String, type: Type?) = try {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", apiKey)
        val code = connection.responseCode
        ResponseWrapper(
            if (code == 200 && type != null) connection.inputStream.reader().use { Gson().fromJson<Any>(it, type) } else null,
            code
        )
    } catch (e: IOException) {
        null
    }
}
