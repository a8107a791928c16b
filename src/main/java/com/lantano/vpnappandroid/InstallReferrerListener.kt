/*
 * Handles the install referrer client's setup callback. On an OK response, it reads the referrer
 * string and stores it in the activity's storage box. It then hands the string to the activity's
 * onReferral in a lifecycle coroutine and records that the referrer was checked.
 */
package com.lantano.vpnappandroid

import android.os.RemoteException
import androidx.lifecycle.lifecycleScope
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import kotlinx.coroutines.launch

/**
 * Get the Install Referrer data. */
class InstallReferrerListener(val activity: BaseAppCompactActivity, val referrerClient: InstallReferrerClient) : InstallReferrerStateListener {
    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        // Any response code other than OK is ignored, so nothing is stored and the checked flag
        // stays unset.
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                val response: ReferrerDetails = try {
                    referrerClient.installReferrer
                } catch (e: RemoteException) {
                    e.printStackTrace()
                    // Leaves the whole callback, so neither the referrer nor the checked flag gets
                    // stored.
                    return
                }
                val referrerUrl: String = response.installReferrer
                // Both storage writes are skipped without notice when navHandler or storageBox is
                // null.
                activity.navHandler?.storageBox?.putString("referrer", referrerUrl)
                activity.lifecycleScope.launch {activity.onReferral(referrerUrl)}
                // Runs right after the launch starts, not after onReferral finishes.
                activity.navHandler?.storageBox?.putBoolean("checkedInstallReferrer", true)
            }
        }
    }

    override fun onInstallReferrerServiceDisconnected() {
    }
}
