/*
 * Answers whether the device has a connected network, reading the connectivity service fresh on
 * each read of isOnline.
 */
package com.lantano.vpnappandroid.logic

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network right now.
 */
class AppStatus(private val context: Context) {

    companion object {
        fun getInstance(context: Context): AppStatus {
            return AppStatus(context.applicationContext)
        }
    }

    val isOnline: Boolean
        get() {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the left side is null, which is not true, so the answer is
            // offline.
            return cm.activeNetworkInfo?.isConnected == true
        }
}
