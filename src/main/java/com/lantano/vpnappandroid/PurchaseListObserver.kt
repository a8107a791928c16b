/*
 * Launches one activity-lifecycle coroutine per observed purchase to run processPurchase. A null
 * list acts as empty and launches nothing.
 */
package com.lantano.vpnappandroid

import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.launch

class PurchaseListObserver(val activity: BaseAppCompactActivity) : Observer<List<Purchase>?> {
    override fun onChanged(purchaseList: List<Purchase>?) {
        purchaseList.orEmpty().forEach {
            activity.lifecycleScope.launch { activity.processPurchase(it) }
        }
    }
}
