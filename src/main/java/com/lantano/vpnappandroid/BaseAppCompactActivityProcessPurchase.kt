/*
 * Sends a purchase for verification through the data repository, returning null when no repository
 * is set.
 */
package com.lantano.vpnappandroid

import org.json.JSONObject

internal class BaseAppCompactActivityProcessPurchase(
    private val purchaseToken: String,
    private val productId: String,
    private val needLogin: Boolean,
    private val oldPurchaseToken: String?
) {
    suspend fun run(): JSONObject? {
        val dr = MyApplication.dataRepository ?: return null
        // A null old purchase token is sent as an empty string.
        return dr.verifyAndroid(purchaseToken, productId, needLogin, oldPurchaseToken ?: "")
    }
}
