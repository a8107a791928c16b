/*
 * Blocking screen for when there is no connection: its retry button rechecks connectivity through
 * AppStatus, then either moves on to MainActivity or shows a short toast and stays put.
 */
package com.lantano.vpnappandroid

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.lantano.vpnappandroid.logic.AppStatus

class NoInternet : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_internet)
        findViewById<AppCompatButton>(R.id.bt_retry).setOnClickListener {
            // verify internet connection
            if (AppStatus.getInstance(applicationContext).isOnline) {
                // go to main activity
                val goToMainActivity = Intent(applicationContext, MainActivity::class.java)
                startActivity(goToMainActivity)
                // Finishing removes this screen from the back stack, so pressing back from
                // MainActivity won't return here.
                finish()
            } else {
                // Nothing changes on failure, so the user can tap retry as often as needed.
                val msg = getString(R.string.still_no_internet)
                Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

}
