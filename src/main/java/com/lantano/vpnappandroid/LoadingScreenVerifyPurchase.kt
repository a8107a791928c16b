/*
 * Passes a purchase's token and sku to the shared repository for verification, or yields null when
 * no repository is set.
 */
package com.lantano.vpnappandroid

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.sku

internal class LoadingScreenVerifyPurchase(private val purchase: Purchase) {
    suspend operator fun invoke() = MyApplication.dataRepository?.run { verifyAndroid(purchase.purchaseToken, purchase.sku, true) }
}
