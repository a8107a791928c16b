/*
 * Returns the result of the activity billing handler's purchase query.
 */
package com.lantano.vpnappandroid

internal class LoadingScreenQueryPurchase(private val activity: BaseAppCompactActivity) {
    suspend operator fun invoke() = activity.billingHandler.queryPurchaseD()
}
