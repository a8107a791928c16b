package com.lantano.vpnappandroid

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as a user does, on Robolectric as its host: the launcher activity Splash, then
 * each screen that the app opens, and prints the screen it settles on. Run it with the README's
 * start command; surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun launch() {
        AppHost.boot()
        var screen: Activity = AppHost.start(Splash::class.java)
        while (true) {
            screen = try {
                // Each new request is started as the next screen; five seconds with none means the
                // app has settled.
                AppHost.next<Activity>(5)
            } catch (e: AssertionError) {
                // waitFor's timeout ends the walk; screen keeps the last screen started.
                break
            }
        }
        println("Screen: ${screen.javaClass.simpleName}")
        AppHost.texts(screen.window.decorView).forEach { println("  $it") }
    }
}
