/*
 * Robolectric tests of ChooseCountry with alice's session stored. They cover the server list from
 * BackendStandIn, pull-to-refresh, a failed refresh, choosing a server, and the toolbar when the
 * screen is the first one. rows forces a measure and layout pass so the RecyclerView creates its
 * row views, which the tests read and click. pullToRefresh calls the screen's refresh listener by
 * reflection, as the end of a real pull gesture would.
 */
package com.lantano.vpnappandroid

import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lantano.vpnappandroid.logic.StorageBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn
import stubs.backend.Server

@RunWith(RobolectricTestRunner::class)
class ChooseCountryTest {
    private val app get() = AppHost.app

    @Before
    fun setUp() {
        AppHost.boot()
        StorageBox(app).saveLoginData("alice@example.com", "alice-pass-1", "alice@example.com", "tok-alice-0001", "ref-alice-0001")
    }

    private fun open(firstScreen: Boolean = false): ChooseCountry =
        AppHost.start(Intent(app, ChooseCountry::class.java).putExtra("firstScreen", firstScreen))

    /** The list's rows after a layout pass, as the screen draws them. */
    private fun rows(list: RecyclerView): List<View> {
        // Only rows that fit in 1080 by 1920 pixels become children, so a list taller than that
        // would read short.
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.countryName).text.toString() }

    /** The user's pull gesture: the layout starts refreshing and tells its listener. */
    private fun pullToRefresh(swipe: SwipeRefreshLayout) {
        swipe.isRefreshing = true
        // mListener is private in SwipeRefreshLayout, so the listener the screen installed is
        // fetched by reflection; setting isRefreshing alone never calls it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun listsServersRefreshesAndConnectStoresTheChoice() {
        val screen = open()
        val list = screen.findViewById<RecyclerView>(R.id.countriesView)
        // Servers load asynchronously, so the wait holds until the list is both shown and filled.
        AppHost.waitFor("the server list") { list.isShown && list.adapter!!.itemCount > 0 }
        assertEquals(listOf("Germany", "United States", "Japan"), names(list))
        val flag = rows(list)[0].findViewById<ImageView>(R.id.countryFlag)
        // The flag is checked by the resource id its drawable was created from: the placeholder.
        assertEquals(R.drawable.placeholder_flag, shadowOf(flag.drawable).createdFromResId)

        BackendStandIn.servers.add(Server("fr-1", "France", "FR", "198.51.100.40", "fr1.vpn.example", 1194, "udp"))
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        pullToRefresh(swipe)
        AppHost.waitFor("the refresh to end") { !swipe.isRefreshing }
        assertEquals(listOf("Germany", "United States", "Japan", "France"), names(list))

        // Row 2 is Japan, so its id jp-1 becomes country_selected.
        rows(list)[2].findViewById<Button>(R.id.connectButton).performClick()
        assertEquals("jp-1", StorageBox(app).getString("country_selected", ""))
        assertEquals(MainActivity::class.java.name, AppHost.nextIntent().component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun failedLoadToastsAndStillShowsTheList() {
        val screen = open()
        val list = screen.findViewById<RecyclerView>(R.id.countriesView)
        AppHost.waitFor("the server list") { list.isShown && list.adapter!!.itemCount > 0 }
        BackendStandIn.stop()
        val swipe = screen.findViewById<SwipeRefreshLayout>(R.id.swiperefresh)
        pullToRefresh(swipe)
        AppHost.waitFor("the refresh to end") { !swipe.isRefreshing }
        assertEquals(app.getString(R.string.error_getting_data), ShadowToast.getTextOfLatestToast())
        // The list loaded earlier stays visible after the failed refresh.
        assertTrue(list.isShown)
    }

    @Test
    fun firstScreenHasNoNavigationIcon() {
        // firstScreen true leaves the toolbar without a navigation icon; the default false keeps
        // one.
        assertNull(open(firstScreen = true).findViewById<Toolbar>(R.id.my_toolbar).navigationIcon)
        assertNotNull(open().findViewById<Toolbar>(R.id.my_toolbar).navigationIcon)
    }
}
