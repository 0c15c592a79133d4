/*
 * Robolectric tests that run MainActivity against a MockWebServer serving the fuel service's
 * responses. open queues the responses, points FuelsApi at the server, launches the activity with
 * station extras, and idles the main looper until the prices are posted. The helpers then read the
 * screen as short strings. The server answers in enqueue order whatever the path, so tests take
 * requests in the order the app sends them.
 */
package ru.bratanor.park47

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import ru.bratanor.park47.data.remote.FuelsApi
import ru.bratanor.park47.domain.ui.fuel_station_detail.FuelStationDetailFragment
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class FuelStationDetailTest {
    private val server = MockWebServer()
    private lateinit var activity: MainActivity

    @After
    fun stop() = server.shutdown()

    private fun open(columnsCode: Int, pricesCode: Int) {
        // Columns 3 and 4, where only column 3 has products; the JSON omits columnLocked, postpay
        // and productPrice, which Gson leaves as false and 0.0.
        server.enqueue(MockResponse().setResponseCode(columnsCode).setBody("""[{"columnId":1,"columnNumber":3,"products":[
            {"productId":"95","productName":"AI-95"},{"productId":"dt","productName":"DT"}]},{"columnId":2,"columnNumber":4,"products":[]}]"""))
        // Only fuel 95 has a price, so the DT row reads "DT " with an empty price.
        server.enqueue(MockResponse().setResponseCode(pricesCode).setBody("""[{"id":"95","price":"55.10"}]"""))
        server.enqueue(MockResponse())
        // Must come before the launch, since the ViewModel's thread starts requesting as soon as
        // the fragment creates it.
        FuelsApi.baseUrl = server.url("/").toString()
        val intent = Intent(getApplication(), MainActivity::class.java).putExtra("address", "Main st. 1")
            .putExtra("stationId", "7").putExtra("apiKey", "key").putExtra("service", "fuel")
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idleUntil { (activity.supportFragmentManager.fragments[0] as FuelStationDetailFragment).viewModel.getStationFuelPrices().value != null }
    }

    private fun idleUntil(done: () -> Boolean) {
        // Gives up after 10 seconds without failing, leaving the asserts to fail; the final 100 ms
        // lets posted work run after the condition holds.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) ShadowLooper.idleMainLooper(10, MILLISECONDS)
        ShadowLooper.idleMainLooper(100, MILLISECONDS)
    }

    private fun <T : View> view(id: Int) = activity.findViewById<T>(id)!!
    /**
     * Joins each visible row's column number, title and price texts with spaces, e.g. "AI-95" and
     * "55.10" give "AI-95 55.10".
     */
    private fun texts(id: Int) = view<RecyclerView>(id).let { list -> List(list.childCount) { list.getChildAt(it) } }.map { row ->
        listOf(R.id.columnNumber, R.id.fuelTitle, R.id.fuelPrice).mapNotNull { row.findViewById<TextView>(it)?.text }.joinToString(" ")
    }
    /**
     * E.g. "0 false false": the progress, whether the next button is shown, and whether the pager
     * takes swipes.
     */
    private fun state() = "${view<ProgressBar>(R.id.firstStageProgress).progress} ${view<View>(R.id.nextButton).isShown} " +
        view<ViewPager2>(R.id.stagesViewPager).isUserInputEnabled

    private fun request() = server.takeRequest(9000, MILLISECONDS)?.run { "$method $path ${getHeader("Authorization")}" }

    private fun tap(id: Int, position: Int) {
        view<RecyclerView>(id).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The condition holds at once, so this only idles the main looper for 100 ms to let the
        // click take effect.
        idleUntil { true }
    }

    @Test
    fun opensStationWithAddressAndColumns() {
        open(200, 200)
        assertEquals("Main st. 1", view<TextView>(R.id.address).text.toString())
        assertEquals(listOf("3", "4"), texts(R.id.columnRecycler))
        assertEquals("0 false false", state())
        assertEquals("GET /fuel/stations/7/columns key", request())
    }

    @Test
    fun tappingColumnShowsItsFuelsAndClearsFuelChoice() {
        open(200, 200)
        tap(R.id.columnRecycler, 0)
        assertEquals(listOf("AI-95 55.10", "DT "), texts(R.id.fuelRecycler))
        assertFalse(view<RecyclerView>(R.id.fuelRecycler).isNestedScrollingEnabled)
        assertEquals("1 false false", state())
        tap(R.id.fuelRecycler, 0)
        tap(R.id.columnRecycler, 1)
        // Picking another column drops the fuel choice, so the progress counts only the column.
        assertEquals("1 false false", state())
    }

    @Test
    fun choosingFuelPingsColumnAndNextMovesOn() {
        open(200, 200)
        tap(R.id.columnRecycler, 0)
        tap(R.id.fuelRecycler, 0)
        // Skips the two GETs sent at launch, so the next request is the ping.
        server.takeRequest()
        server.takeRequest()
        assertEquals("POST /fuel/stations/7/columns/1/ping?fuel=95 key", request())
        assertEquals("2 true true", state())
        view<View>(R.id.nextButton).performClick()
        assertEquals(1, view<ViewPager2>(R.id.stagesViewPager).currentItem)
    }

    @Test
    fun unauthorizedPricesEndTheSession() {
        val preferences = getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE)
        preferences.edit().putString("token", "old").commit()
        open(200, 401)
        val text = activity.getString(R.string.kill_auth_toast)
        assertEquals(text, ShadowToast.getTextOfLatestToast())
        // single() demands exactly one event logged under the stub's tag.
        assertEquals(text, ShadowLog.getLogsForTag("YandexMetrica").single().msg)
        assertTrue(preferences.all.isEmpty())
        // The session ends by relaunching MainActivity and finishing this one.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
