/*
 * Entry screen with two buttons that hand off to the inherited helpers for the account-creation
 * and login screens.
 */
package com.lantano.vpnappandroid

import android.os.Bundle
import android.widget.Button

class StartActivity : BaseAppCompactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set first, since the findViewById lookups below need the inflated
        // views.
        setContentView(R.layout.activity_start)

        // handle clicks to start activities
        findViewById<Button>(R.id.create_account_button).setOnClickListener {
            // launch account creation screen
            createAccountActivity()
        }
        findViewById<Button>(R.id.login_button).setOnClickListener {
            // launch login screen
            loginActivity()
        }
    }

    /**
     * Both base-class hooks have empty bodies, so this screen does nothing for them.
     */
    override fun skipScreen() {

    }

    override fun logException(t: Throwable) {

    }
}
