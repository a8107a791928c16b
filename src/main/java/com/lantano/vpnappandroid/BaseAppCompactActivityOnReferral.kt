/*
 * Passes a referral string to the data repository, returning null when no repository is set.
 */
package com.lantano.vpnappandroid

import org.json.JSONObject

internal class BaseAppCompactActivityOnReferral(private val referral: String) {
    suspend fun run(): JSONObject? {
        val dr = MyApplication.dataRepository ?: return null
        return dr.handleReferrer(referral)
    }
}
