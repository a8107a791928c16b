// Stand-in for the billing 3 / billing-ktx members that the app calls and billing 4.0.0 (the oldest
// served) lacks: Purchase.sku and the suspend queryPurchaseHistory. Each hands on to billing 4.0.0.
package com.android.billingclient.api

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The purchase's product id; billing 4 keeps a list of them.
 */
val Purchase.sku: String
    get() = skus[0]

class PurchaseHistoryResult(
    val billingResult: BillingResult,
    val purchaseHistoryRecordList: List<PurchaseHistoryRecord>?
)

suspend fun BillingClient.queryPurchaseHistory(skuType: String): PurchaseHistoryResult =
    suspendCancellableCoroutine { continuation ->
        queryPurchaseHistoryAsync(skuType) { billingResult, records ->
            continuation.resume(PurchaseHistoryResult(billingResult, records))
        }
    }
