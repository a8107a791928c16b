/*
 * Shows the splash layout, waits one second, then routes to the no-internet, first or main screen
 * using the connectivity and login checks inherited from the base activity.
 */
package com.lantano.vpnappandroid

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Splash : BaseAppCompactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        if (intent?.action != null) {}
        if (intent?.data != null) {}

        nextScreen()

    }

    fun nextScreen() {
        // Because this runs in lifecycleScope, the wait and routing are cancelled if the activity
        // is destroyed before they finish.
        lifecycleScope.launch(Dispatchers.Default) {
            delay(1000)

            // determine next screen
            var isOnboardingDone = false
            var isLoggedIn = false
            // Both flags are read on the IO dispatcher and written back into the local vars before
            // the branch below uses them.
            withContext(Dispatchers.IO) {
                isOnboardingDone = isOnboardingDone()
                isLoggedIn = isLoggedIn()
            }

            when {
                // Order matters: being offline wins over login state, so a logged-in user without
                // a connection still lands on the no-internet screen.
                !isOnline() -> noInternetActivity()
                !isLoggedIn -> firstActivity()
                else -> mainActivity()
            }
        }
    }

    override fun logException(t: Throwable) {
        TODO("not implemented")
    }

    override fun skipScreen() {
    }

}
