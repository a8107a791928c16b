/*
 * Wraps the Play Billing client for subscription purchases and publishes what it finds through
 * LiveData fields. getInstance builds one shared instance, whose init connects the client and,
 * once setup reports OK, loads existing subscriptions into oldPurchases. Callers fetch prices with
 * querySkuDetails, which fills skuMap and skuProductMap. buy reads skuProductMap, so details must
 * arrive before a purchase can start. Purchase results come back through onPurchasesUpdated, which
 * keeps only purchases in PURCHASED state with a verified signature and posts each outcome to
 * billingResponse; oldPurchases is written by several of these paths.
 */
package com.lantano.vpnappandroid.logic

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.lantano.vpnappandroid.logic.model.Security
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BillingHandler(val app: Application): ViewModel(), PurchasesUpdatedListener,
    SkuDetailsResponseListener {

    companion object {
        private const val TAG = "BILLING_HANDLER"
        @Volatile private var INSTANCE: BillingHandler? = null

        /**
         * Double-checked locking on the volatile INSTANCE creates at most one handler; the
         * Application passed on the first call is kept and later arguments are ignored.
         */
        fun getInstance(app: Application): BillingHandler =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingHandler(app).also { INSTANCE = it }
            }
    }

    //////////////////// Purchase

    fun activePurchase(): Purchase? {
        // Gives the first stored purchase, or null when none has been stored yet or the stored
        // list is empty.
        if (oldPurchases == null) return null
        return oldPurchases?.getOrNull(0)
    }

    /**
     * Only ever assigned lists filtered by isValidPurchase (or null from queryPurchaseD), so it
     * holds verified, completed subscriptions.
     */
    var oldPurchases: List<Purchase>? = null
    /**
     * Set true only when connection setup reports OK; nothing here sets it back to false.
     */
    var isActive = false
    var alreadyPurchased = false

    /**
     * Public key text handed to Security.verifyPurchase to check each purchase signature.
     */
    val base64Key =
        "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAktAT/7YES3Ry6yMOx0TpB+gKktEu+WuPnBMIs8FRtPxL1ZxvifPvV3Z86HNnpALzVAnG0SVfD+0sA0XshwYlUrgLzj0NToWylC64NmDbHI/LzuFbcKWMelsGvbJQDu+wKzv9LQ0YW3QT/BmIknj803jeX2XxU5KYs6XtjGr+osw/66DzekFHuBQaonnP/bfMaZ2UCd7b7hHRgJH0X+Y74h5iaAr0JnrpnuHBqlim7wkeP21cxVxEqkSlWoB+mMSRAJYuu+EFP5OO1sSZI9Q3EU0IL79Zxyd0K42Kth2AIqmlrG+QGj+ws/eY0hZmw4/e0QxfsvuyOFXoi4DY0rI5VwIDAQAB"


    //////////////////////////// Purchase Result ////////////////////////////

    enum class BillingError(val strVal: String) {
        CANCELED("Canceled by user"), ALREADY_OWNED("Already Purchased"), GENERIC_ERROR("Other Error");
    }

    /**
     * Fed with postValue so posting works from billing callback threads; if several posts happen
     * before the main thread runs, observers see only the last.
     */
    var billingResponse = MutableLiveData<BillingResponse>()

    /**
     * Error outcomes set only error, successful ones set result, and purchases is non-null only
     * when at least one valid purchase arrived.
     */
    class BillingResponse(val purchases: List<Purchase>?, val error: BillingError?, val result: BillingResult?)

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult == null) { Log.wtf(TAG, "onPurchasesUpdated: null BillingResult"); return}
        when(billingResult.responseCode ){
            BillingClient.BillingResponseCode.OK -> {
                if (purchases == null) {Log.d(TAG, "onPurchasesUpdated: null purchase list")
                    billingResponse.postValue(BillingResponse(null, null, billingResult))

                }
                else {
                    // For example, two purchases where one is PENDING leave a list of one; if none
                    // pass, the response carries no purchases.
                    val validPurchases = purchases.filter { isValidPurchase(it) }
                    if (validPurchases.isEmpty()) {
                        Log.d(TAG, "onPurchasesUpdated: no verified completed purchase")
                        billingResponse.postValue(BillingResponse(null, null, billingResult))
                    } else {
                        oldPurchases = validPurchases
                        processPurchases(validPurchases)
                        alreadyPurchased = true
                        billingResponse.postValue(BillingResponse(validPurchases, null, billingResult))
                    }
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                billingResponse.postValue(BillingResponse(null, BillingError.CANCELED, null)) }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                billingResponse.postValue(BillingResponse(null, BillingError.ALREADY_OWNED, null))
            }

            // Other codes, such as SERVICE_DISCONNECTED, match no branch and post nothing.
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                billingResponse.postValue(BillingResponse(null, BillingError.GENERIC_ERROR, null))
            }
        }
    }

    val purchaseUpdateEvent = SingleLiveEvent<List<Purchase>>()

    /**
     * Receives the results of queryPurchases(false); queryPurchases(true) stores into oldPurchases
     * instead.
     */
    val currentPurchase = SingleLiveEvent<List<Purchase>>()

    private fun processPurchases(purchases: List<Purchase>) {
        oldPurchases = purchases
        purchaseUpdateEvent.postValue(purchases)
    }

    private fun isValidPurchase(purchase: Purchase): Boolean {
        // Both checks must pass, so pending purchases and unsigned or mis-signed data are dropped.
        return purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
            verifyValidSignature(purchase.originalJson, purchase.signature)
    }

    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Only IOException is turned into false; any other exception from verification propagates
        // to the caller.
        return try {
            Security.verifyPurchase(base64Key, signedData, signature)
        } catch (e: IOException) {
            Log.e(TAG, "Got an exception trying to validate a purchase: $e")
            false
        }
    }

    /**
     * The purchase outcome does not come from this call; Play Billing reports it later through
     * onPurchasesUpdated.
     */
    fun buy(product: String, activity: Activity) {
        // Launch the billing flow
        val mySkuDetailsMutableList = skuProductMap.value
        // Yields null when SKU details have not arrived yet or the product was not in the last
        // query, and the !! then throws before the flow builder is reached.
        val mySkuDetails = mySkuDetailsMutableList?.get(product)
        val builder = BillingFlowParams.newBuilder()
            .setSkuDetails(mySkuDetails!!)
        println("Got buy ${product}")
        println("detail = ${mySkuDetails}")
        billingClient.launchBillingFlow(activity, builder.build())
    }

    fun querySkuDetails(skuList: List<String>) {
        println("querySkuDetails = ${skuList}")
        Log.d(TAG, "querySkuDetails")
        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.SUBS)
            .setSkusList(skuList)
            .build()
        params?.let {
            Log.i(TAG, "querySkuDetailsAsync")
            // Passing this routes the answer to onSkuDetailsResponse.
            billingClient.querySkuDetailsAsync(params, this)
        }
    }

    override fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        println("billingClient = ${this.billingClient}")
        val plainSkuMap: MutableMap<String, String> = mutableMapOf()
        val plainSkuProductMap: MutableMap<String, SkuDetails> = mutableMapOf()
        // A null list yields two empty maps that replace any earlier values; a repeated SKU keeps
        // its last entry.
        skuDetailsList?.forEach {skuDetails ->
            plainSkuMap[skuDetails.sku] = skuDetails.price
            plainSkuProductMap[skuDetails.sku] = skuDetails
        }
        println("map = ${plainSkuMap}")
        skuMap.postValue(plainSkuMap)
        skuProductMap.postValue(plainSkuProductMap)
    }

    /**
     * Maps SKU to its formatted price string for display; stays null until the first details
     * response.
     */
    var skuMap: MutableLiveData<Map<String,String>> = MutableLiveData(null)
    var skuProductMap: MutableLiveData<Map<String,SkuDetails>> = MutableLiveData(null)

    suspend fun queryPurchaseD(): List<Purchase>? {
        // Runs on whatever dispatcher the caller uses. A null purchasesList makes the result null
        // and also clears oldPurchases.
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        val validPurchases = result.purchasesList?.filter { isValidPurchase(it) }
        oldPurchases = validPurchases
        return validPurchases
    }

    suspend fun queryPurchaseLive(): LiveData<MutableList<Purchase>?> {
        return liveData {
            // The query runs on the IO dispatcher. When purchasesList is null the filtered list is
            // null too, so the fallback also emits null.
            val result = withContext(Dispatchers.IO) {
                return@withContext billingClient.queryPurchases(BillingClient.SkuType.SUBS)
            }
            val validPurchases = result.purchasesList?.filterTo(mutableListOf()) { isValidPurchase(it) }
            emit(validPurchases ?: result.purchasesList)
        }
    }

    fun queryPurchases(savePurchase: Boolean = false) {
        // Only logs; the query below still runs when the client is not ready.
        if (!billingClient.isReady) {
            Log.e(TAG, "queryPurchases: BillingClient is not ready")
        }

        Log.d(TAG, "queryPurchases: SUBS")
        val result = billingClient.queryPurchases(BillingClient.SkuType.SUBS)

        println("PURCHASED DATA IS = ${result?.purchasesList}")

        if (result == null) {
            Log.i(TAG, "queryPurchases: null purchase result")
        } else {
            if (result.purchasesList == null) {
                Log.i(TAG, "queryPurchases: null purchase list")
            } else {
                val validPurchases = result.purchasesList!!.filter { isValidPurchase(it) }
                // Setup passes true to store results in oldPurchases; the default false posts them
                // to currentPurchase.
                if (savePurchase) {
                    oldPurchases = validPurchases
                } else {
                    currentPurchase.postValue(validPurchases)
                }

            }
        }
    }
    fun acknowledgePurchase(purchaseToken: String) {
        Log.d(TAG, "acknowledgePurchase")
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // The callback only logs the response code and message; callers get no result.
        billingClient.acknowledgePurchase(params) { result ->
            Log.d(TAG, "acknowledgePurchase: ${result.responseCode} ${result.debugMessage}")
        }
    }

    /**
     * Assigned in init before any method can run, so later access does not hit an uninitialised
     * property.
     */
    lateinit var billingClient: BillingClient

    init {
        // Registers this as the purchases listener; enablePendingPurchases lets pending purchases
        // be reported, which isValidPurchase then excludes.
        billingClient = BillingClient.newBuilder(app.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()
        // start up billing client
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                    isActive = true
                    // Saves existing valid subscriptions into oldPurchases so activePurchase can
                    // return them.
                    queryPurchases(true)
                    println("Billing setup complete OK")
                }

            }
            // Nothing is done on disconnect, so isActive keeps its last value and no reconnection
            // is attempted.
            override fun onBillingServiceDisconnected() {
            }
        })
    }
}
