/*
 * Shows a loading screen and passes the "task" intent extra to the base class's
 * loadingScreenBegin. loadingText sets the message from a string resource id.
 */
package com.lantano.vpnappandroid.logic

import android.os.Bundle
import android.widget.TextView
import com.lantano.vpnappandroid.BaseAppCompactActivity
import com.lantano.vpnappandroid.R

class LoadingActivity : BaseAppCompactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)
        val task = intent.getStringExtra("task");
        // Without the extra, the screen stays up and nothing is started.
        if(task != null) {
            loadingScreenBegin(task);
        }
    }

    override fun loadingText(t: Int) {
        findViewById<TextView>(R.id.loadingTextView).setText(t)
    }

    override fun logException(t: Throwable) {
        TODO("not implemented")
    }

    override fun skipScreen() {

    }

    override fun isLoadingActivity(): Boolean {
        return true;
    }
}
