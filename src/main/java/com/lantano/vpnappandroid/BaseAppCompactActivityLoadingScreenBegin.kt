/*
 * Decides where the loading screen goes next. It awaits the purchase query and the plan list in
 * parallel. It sends the user to the subscribe screen unless the first returned purchase verifies
 * as valid, in which case the verification result goes to onBuyResponse. The bundle carries that
 * purchase's sku and validity to the subscribe screen.
 */
package com.lantano.vpnappandroid

import android.os.Bundle
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.sku
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject

internal class BaseAppCompactActivityLoadingScreenBegin(private val activity: BaseAppCompactActivity) {
    suspend fun run(scope: CoroutineScope) {
        // Both lookups start before either is awaited, so they run concurrently.
        val fpAsync = scope.async { LoadingScreenQueryPurchase(activity)() }
        val plAsync = scope.async { LoadingScreenAllPlans()() }
        @Suppress("UNCHECKED_CAST") val fp = fpAsync.await() as List<Purchase?>?
        @Suppress("UNUSED_VARIABLE") val pl = plAsync.await()
        val bundle = Bundle()
        if (fp == null || fp.isEmpty()) {
            activity.subscribeActivity(bundle)
            return
        }
        // Only the first purchase in the list is checked; the others are ignored.
        val lastPurchase = fp[0]
        println("fp = $lastPurchase")
        if (lastPurchase == null) {
            activity.billingHandler.oldPurchases = null
            activity.subscribeActivity(bundle)
            return
        }
        @Suppress("CAST_NEVER_SUCCEEDS") val pvAsync = scope.async { LoadingScreenVerifyPurchase(lastPurchase)() }
        val pv = pvAsync.await() as JSONObject?
        println("pv = $pv")
        var isValid = false
        if (pv != null) {
            // A missing or non-boolean "valid" field counts as invalid.
            isValid = pv.optBoolean("valid", false)
        }
        bundle.putBoolean(lastPurchase.sku, isValid)
        bundle.putBoolean("alreadyPurchased", isValid)
        bundle.putString("alreadyPurchasedCode", lastPurchase.sku)
        if (isValid) {
            activity.onBuyResponse(pv!!, true)
        } else {
            activity.subscribeActivity(bundle)
        }
    }
}
