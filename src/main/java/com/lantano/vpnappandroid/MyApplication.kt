/*
 * Application class that builds the billing handler through BillingHandler.getInstance on each
 * access, and holds one nullable DataRepository reference for the whole process.
 */
package com.lantano.vpnappandroid

import android.app.Application
import com.lantano.vpnappandroid.logic.BillingHandler
import com.lantano.vpnappandroid.logic.model.DataRepository

class MyApplication : Application() {
    val billingHandler: BillingHandler
    get() = BillingHandler.getInstance(this)

    companion object {
        var dataRepository: DataRepository? = null
    }
}
