/*
 * Robolectric tests of MainActivity with alice's session stored. They cover a full connect and
 * disconnect through the real OpenVPNService, a server config the VPN parser rejects, and the
 * navigation buttons. openWith stores a server id as country_selected, starts the screen and waits
 * until the country name shows. grantVpnPermission answers the consent request the app starts for
 * a result. traffic sends the traffic_action broadcast, with the same text in all four figures.
 */
package com.lantano.vpnappandroid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.codemybrainsout.ratingdialog.RatingDialog
import com.lantano.vpnappandroid.logic.StorageBox
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn
import stubs.backend.Server

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = AppHost.app

    @Before
    fun setUp() {
        AppHost.boot()
        StorageBox(app).saveLoginData("alice@example.com", "alice-pass-1", "alice@example.com", "tok-alice-0001", "ref-alice-0001")
    }

    private fun openWith(serverId: String): MainActivity {
        // The choice is stored before the screen starts; without one the screen opens
        // ChooseCountry instead, as the navigation test shows.
        StorageBox(app).putString("country_selected", serverId)
        val main = AppHost.start(MainActivity::class.java)
        AppHost.waitFor("the chosen country") { main.text(R.id.countryName).isNotEmpty() }
        return main
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun actionsNamed(name: String) = BackendStandIn.actions.toList().filter { it.action == name }

    private fun traffic(session: String) = app.sendBroadcast(Intent("traffic_action").setPackage(app.packageName)
        .putExtra("download_session", session).putExtra("upload_session", session)
        .putExtra("download_all", session).putExtra("upload_all", session))

    /** The user's part: Android's VPN consent screen, answered with OK. */
    private fun grantVpnPermission(main: MainActivity) {
        var ask: ShadowActivity.IntentForResult? = null
        AppHost.waitFor("the VPN permission request") { ask = shadowOf(main).nextStartedActivityForResult; ask != null }
        // Answering RESULT_OK to a request with code START_VPN_PROFILE is what lets the app go on
        // to connect.
        assertEquals(BaseActivity.START_VPN_PROFILE, ask!!.requestCode)
        shadowOf(main).receiveResult(ask!!.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun connectShowsConnectionTrafficAndIpThenDisconnects() {
        val main = openWith("de-1")
        assertEquals("Germany", main.text(R.id.countryName))
        val start = main.findViewById<Button>(R.id.startButton)
        start.performClick()
        // Until consent is given the button reads please_wait.
        assertEquals(app.getString(R.string.please_wait), start.text.toString())
        grantVpnPermission(main)

        AppHost.waitFor("the connected state") { main.text(R.id.serverStatusHome) == app.getString(R.string.state_connected) }
        assertTrue(VpnStatus.isVPNActive())
        assertEquals("de1.vpn.example", ProfileManager.connectedProfile!!.serverName)
        assertEquals(app.getString(R.string.cancel_connection), start.text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.usageInfoLayout).visibility)
        AppHost.waitFor("the IP address") { main.text(R.id.ipAddressTextMain) == "127.0.0.1" }
        AppHost.waitFor("VPN_CONNECTED at the backend") { actionsNamed("VPN_CONNECTED").isNotEmpty() }
        // The VPN_CONNECTED action carries the server id in its options.
        assertEquals("de-1", actionsNamed("VPN_CONNECTED")[0].options.getString("serverId"))

        traffic("1 kB")
        shadowOf(Looper.getMainLooper()).idle()
        // The first traffic broadcast leaves both fields empty; only the next one fills them.
        assertEquals("", main.text(R.id.data_in))
        assertEquals("", main.text(R.id.data_out))
        traffic("2 kB")
        AppHost.waitFor("the traffic figures") { main.text(R.id.data_in).isNotEmpty() }
        // Both figures are formatted through their string resources with the broadcast text.
        assertEquals(app.getString(R.string.traffic_in, "2 kB"), main.text(R.id.data_in))
        assertEquals(app.getString(R.string.traffic_out, "2 kB"), main.text(R.id.data_out))

        // The rating dialog asks on every third stop (RatingDialog's session(3)); this is that third one.
        app.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE).edit().putInt("session_count", 3).commit()
        start.performClick()
        // The dialog is already showing right after the click, before the disconnect completes.
        assertTrue((ShadowDialog.getLatestDialog() as RatingDialog).isShowing)
        AppHost.waitFor("the disconnected state") { main.text(R.id.serverStatusHome) == app.getString(R.string.state_disconnected) }
        assertFalse(VpnStatus.isVPNActive())
        assertEquals(app.getString(R.string.action_connect), start.text.toString())
        AppHost.waitFor("VPN_DISCONNECTED at the backend") { actionsNamed("VPN_DISCONNECTED").isNotEmpty() }
        assertEquals("de-1", actionsNamed("VPN_DISCONNECTED")[0].options.getString("serverId"))
    }

    @Test
    fun configTheParserRejectsStartsNothing() {
        // Replacing de-1 with protocol sctp gives a config the parser refuses.
        BackendStandIn.servers[0] = Server("de-1", "Germany", "DE", "198.51.100.10", "de1.vpn.example", 1194, "sctp")
        val main = openWith("de-1")
        main.findViewById<Button>(R.id.startButton).performClick()
        AppHost.waitFor("the error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast())
        // No consent request was started, so a rejected config never reaches the VPN permission
        // step.
        assertNull(shadowOf(main).nextStartedActivityForResult)
        assertFalse(VpnStatus.isVPNActive())
        assertEquals(app.getString(R.string.state_disconnected), main.text(R.id.serverStatusHome))
    }

    @Test
    fun noSelectionChangeCountryAndSettingsOpenTheirScreens() {
        AppHost.start(MainActivity::class.java)
        // With no stored country the screen at once asks for ChooseCountry, marked as the first
        // screen.
        val choose = AppHost.nextIntent()
        assertEquals(ChooseCountry::class.java.name, choose.component!!.className)
        assertTrue(choose.getBooleanExtra("firstScreen", false))

        // Each button is clicked on a fresh MainActivity.
        openWith("us-1").findViewById<Button>(R.id.changeCountryButton).performClick()
        assertEquals(ChooseCountry::class.java.name, AppHost.nextIntent().component!!.className)
        openWith("us-1").findViewById<ImageView>(R.id.submitEditNote).performClick()
        assertEquals(About::class.java.name, AppHost.nextIntent().component!!.className)
    }
}
