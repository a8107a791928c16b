package com.lantano.vpnappandroid

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lantano.vpnappandroid.logic.BillingHandler
import com.lantano.vpnappandroid.logic.ResourceFetcher
import com.lantano.vpnappandroid.logic.model.DataRepository
import com.squareup.picasso.PicassoProvider
import de.blinkt.openvpn.core.VpnStatus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn

/**
 * The host's part, as Android does it for the app: starts the backend stand-in, creates the manifest's
 * content provider and starts the activities the app asks for; Robolectric binds the real
 * OpenVPNService (robolectric.bindRealServices in the pom). Static state of the app outlives a test
 * in the same sandbox, so it is reset here.
 */
object AppHost {
    /**
     * Read each time; Robolectric makes a new Application per test.
     */
    val app get() = RuntimeEnvironment.getApplication() as MyApplication

    fun boot() {
        // These statics outlive a test in the same sandbox; left set, a test would reuse the last
        // test's repository, server or VPN service.
        MyApplication.dataRepository = null
        DataRepository.instance = null
        ResourceFetcher.fetcher = null
        BaseActivity.connectedServer = null
        BaseActivity.mVPNService = null
        // INSTANCE has no setter, so reflection clears it.
        BillingHandler::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // A VPN left active by the last test would make the next one start connected.
        if (VpnStatus.isVPNActive()) VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
        BackendStandIn.start(app.getString(R.string.api_location).substringAfterLast(':').toInt())
        // Robolectric creates no manifest providers, and Picasso's provider must exist before
        // Picasso is used.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        // setup() drives create, start, resume and visible, as a real launch does.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun <T : Activity> start(cls: Class<T>): T = start(Intent(app, cls))

    /** Idles the main looper until the condition holds, or fails after the deadline. */
    fun waitFor(what: String, seconds: Int = 15, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Posted work, such as LiveData posts, runs on the main thread only when its looper
            // idles.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Waits for the app to ask for an activity. */
    fun nextIntent(seconds: Int = 15): Intent {
        var intent: Intent? = null
        waitFor("an activity to start", seconds) {
            // Each call takes one recorded intent; ones without a component, such as a chooser,
            // are consumed and skipped.
            intent = shadowOf(app).nextStartedActivity
            intent?.component != null
        }
        return intent!!
    }

    /** Waits for the app to ask for an activity and starts it, as the system would. */
    fun <T : Activity> next(seconds: Int = 15): T = start(nextIntent(seconds))

    fun texts(view: View): List<String> = when {
        // Hidden views and their children add no text.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
