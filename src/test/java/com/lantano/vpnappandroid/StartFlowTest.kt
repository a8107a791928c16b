/*
 * Robolectric tests of the start path: which screen the splash opens for a new install, a saved
 * login or no network, how the no-internet screen's retry behaves, and where the start screen's
 * two buttons lead. Network state is set through the shadowed ConnectivityManager and login state
 * through StorageBox, and each test checks the next activity or the latest toast.
 */
package com.lantano.vpnappandroid

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.Button
import com.lantano.vpnappandroid.logic.LoadingActivity
import com.lantano.vpnappandroid.logic.StorageBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private val app get() = AppHost.app

    @Before
    fun setUp() = AppHost.boot()

    private fun setOnline(online: Boolean) {
        // Online means a connected Wi-Fi NetworkInfo; offline means no active network at all.
        val info = if (online) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
    }

    @Test
    fun splashOpensStartScreenForNewInstall() {
        AppHost.start(Splash::class.java)
        assertEquals(StartActivity::class.java.name, AppHost.nextIntent().component!!.className)
    }

    @Test
    fun splashOpensMainScreenWhenLoggedIn() {
        StorageBox(app).saveLoginData("a@b.cd", "secret", "a@b.cd", "token", "refresh")
        AppHost.start(Splash::class.java)
        assertEquals(MainActivity::class.java.name, AppHost.nextIntent().component!!.className)
    }

    @Test
    fun splashOpensNoInternetWhenOffline() {
        StorageBox(app).saveLoginData("a@b.cd", "secret", "a@b.cd", "token", "refresh")
        // Being offline outranks a saved login: the splash opens NoInternet rather than
        // MainActivity.
        setOnline(false)
        AppHost.start(Splash::class.java)
        assertEquals(NoInternet::class.java.name, AppHost.nextIntent().component!!.className)
    }

    @Test
    fun noInternetRetryWaitsForTheNetwork() {
        setOnline(false)
        val screen = AppHost.start(NoInternet::class.java)
        // The first retry stays on the screen and shows a toast; once online, retry opens
        // MainActivity and finishes the screen, even though no login was saved in this test.
        screen.findViewById<Button>(R.id.bt_retry).performClick()
        assertEquals(app.getString(R.string.still_no_internet), ShadowToast.getTextOfLatestToast())
        setOnline(true)
        screen.findViewById<Button>(R.id.bt_retry).performClick()
        assertEquals(MainActivity::class.java.name, AppHost.nextIntent().component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun startScreenOpensSignupLoadingAndLogin() {
        // Each button gets a fresh StartActivity, since each click leaves its own next intent.
        AppHost.start(StartActivity::class.java).findViewById<Button>(R.id.create_account_button).performClick()
        val loading = AppHost.nextIntent()
        assertEquals(LoadingActivity::class.java.name, loading.component!!.className)
        assertEquals("signup-loading", loading.getStringExtra("task"))
        AppHost.start(StartActivity::class.java).findViewById<Button>(R.id.login_button).performClick()
        assertEquals(Login::class.java.name, AppHost.nextIntent().component!!.className)
    }
}
