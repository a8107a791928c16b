/*
 * Abstract base for the app's screens that wires shared navigation, billing and backend helpers
 * into each subclass and offers shortcuts for moving between screens. onCreate builds a
 * NavHandler, creates the process-wide DataRepository once if it is still null, takes the
 * application's BillingHandler, then calls the subclass's skipScreen before it subscribes to
 * purchase updates and checks the install referrer. Purchase flows start in loadingScreenBegin,
 * which reads the active purchase and passes it to processPurchase; the server reply goes to
 * onBuyResponse and, when it succeeds, to loginUser. The StorageBox flag "login_after_buy" decides
 * whether a verified purchase also logs the user in. Most navigation helpers start the target
 * activity and then finish this one.
 */
package com.lantano.vpnappandroid

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.queryPurchaseHistory
import com.android.billingclient.api.sku
import com.android.installreferrer.api.InstallReferrerClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.lantano.vpnappandroid.logic.AppStatus
import com.lantano.vpnappandroid.logic.BillingHandler
import com.lantano.vpnappandroid.logic.DataFetcher
import com.lantano.vpnappandroid.logic.LoadingActivity
import com.lantano.vpnappandroid.logic.NavHandler
import com.lantano.vpnappandroid.logic.StorageBox
import com.lantano.vpnappandroid.logic.model.Country
import com.lantano.vpnappandroid.logic.model.DataRepository
import com.lantano.vpnappandroid.logic.model.Plan
import de.blinkt.openvpn.core.OpenVPNService
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Subclasses supply skipScreen, which onCreate calls, and logException, which receives errors
 * caught by LoggingExceptionHandler.
 */
abstract class BaseAppCompactActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate, so isOnboardingDone and isLoggedIn, which use !!, throw if
     * they are called earlier.
     */
    internal var navHandler: NavHandler? = null
    internal lateinit var billingHandler: BillingHandler
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Logs under the runtime subclass name, then forwards to logException; only coroutines
     * launched in AppScope or with this handler reach it.
     */
    val LoggingExceptionHandler = CoroutineExceptionHandler { _, error ->
        Log.e(this::class.java.simpleName, "Exception thrown with message ${error.message} in context $this", error)
        logException(error)
    }
    /**
     * GlobalScope is not tied to the lifecycle, so work started here outlives the activity, unlike
     * the lifecycleScope launches elsewhere.
     */
    val AppScope = GlobalScope + LoggingExceptionHandler

    companion object {
        /**
         * Companion fields are shared by every instance of every subclass for the life of the
         * process.
         */
        var countriesLoaded: Boolean = false
        var loadingTask = ""
    }

    abstract fun skipScreen()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        navHandler = NavHandler(this@BaseAppCompactActivity)
        // Only the first activity to start builds the repository, using its own NavHandler; later
        // activities reuse it while keeping their own navHandler.
        if (MyApplication.dataRepository == null) {
            MyApplication.dataRepository = DataRepository.getInstance(
                DataFetcher(this@BaseAppCompactActivity.applicationContext),
                navHandler!!,this@BaseAppCompactActivity.applicationContext
            )
        }
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        billingHandler = (application as MyApplication).billingHandler

        // Runs after navHandler and billingHandler are set, so a subclass may use them;
        // listenToBilling and checkInstallReferrer still run even if skipScreen calls finish.
        skipScreen()

        listenToBilling()
        checkInstallReferrer()
    }

    open fun isLoadingActivity(): Boolean {
        return false
    }

    /**
     * Default does nothing; loadingScreenBegin calls it with a string resource id so a loading
     * screen can show the message.
     */
    open fun loadingText(t: Int) {

    }

    abstract fun logException(t: Throwable)

    /**
     * run just executes the block on the calling thread, so callers must already be on a thread
     * that can show a Toast.
     */
    fun showToast(text : Int, longToast: Boolean = false) {
        run {
            Toast.makeText(
                this@BaseAppCompactActivity,
                text,
                if (longToast) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
        }
    }
    fun showToast(text : String, longToast: Boolean = false) {
        run {
            Toast.makeText(
                this@BaseAppCompactActivity,
                text,
                if (longToast) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun setLoginAfterBuy(set: Boolean = true) {
        StorageBox.getInstance(this@BaseAppCompactActivity).putBoolean("login_after_buy", set)
    }

    /**
     * Handles four task keys; any other string does nothing. Each branch launches in
     * lifecycleScope, so the work is cancelled if the activity is destroyed.
     */
    fun loadingScreenBegin(taskOnLoading: String) {
        when (taskOnLoading) {
            "after-purchase" -> {
                loadingText(R.string.thank_you_for_purchase)
                lifecycleScope.launch {
                    var actvPURCHASE = billingHandler.activePurchase()
                    if (actvPURCHASE != null) {
                        processPurchase(actvPURCHASE)
                    } else {
                        showToast(R.string.error_setting_account)
                        loginActivity()
                    }
                }
            }
            "check-old-purchase" -> {
                loadingText(R.string.restoring_purchase_please_wait)

                // Setting the flag makes processPurchase read loginAfterBuy as true, so a restored
                // purchase ends in a login; it is cleared at once if there is nothing to restore.
                StorageBox.getInstance(this@BaseAppCompactActivity)
                    .putBoolean("login_after_buy", true)
                lifecycleScope.launch {
                    var actvPURCHASE = billingHandler.activePurchase()
                    if(actvPURCHASE != null) {
                        processPurchase(actvPURCHASE)
                    } else {
                        setLoginAfterBuy(false)
                        showToast(R.string.no_purchase_to_restore)
                        loginActivity()
                    }
                }
            }
            "billing-verify" -> {
                loadingText(R.string.processing_purchase_please_wait)
                lifecycleScope.launch {
                    var actvPURCHASE = billingHandler.activePurchase()
                    if(actvPURCHASE != null) {
                        processPurchase(actvPURCHASE)
                    } else {
                        // With no active purchase, verification quietly returns to StartActivity
                        // instead of showing an error.
                        firstActivity()
                    }
                }
            }
            "signup-loading" -> {
                loadingText(R.string.getting_data_from_server)
                // A failure in signupLoading goes to LoadingScreenBeginExceptionHandler, which toasts
                // and returns to Login instead of crashing the activity.
                lifecycleScope.launch (LoadingScreenBeginExceptionHandler(CoroutineExceptionHandler, this@BaseAppCompactActivity)){
                    BaseAppCompactActivityLoadingScreenBegin(this@BaseAppCompactActivity).run(this)
                }
            }
        }
    }

    /**
     * The bundle goes under the extra "ps"; a null info still puts the key, with a null value.
     */
    fun subscribeActivity(info: Bundle? = null) {
        val intent = Intent(applicationContext, SubscribeActivity::class.java)
        intent.putExtra("ps", info)
        startActivity(intent)
        finish()
    }

    /**
     * Only PURCHASED is handled; for any other state the method returns without navigating, so the
     * caller stays where it is.
     */
    suspend fun processPurchase(p: Purchase) {
        if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
            val productId = p.sku
            val purchaseToken = p.purchaseToken
            val loginAfterBuy = StorageBox.getInstance(this@BaseAppCompactActivity)
                .getBoolean("login_after_buy", false)

            try {
                // Queries subscription history on the IO dispatcher and keeps the first record's
                // token, or null when the list is null or empty; both this token and the current
                // purchase token are sent on.
                val purchaseTok = withContext(Dispatchers.IO) {
                    billingHandler.billingClient.queryPurchaseHistory(BillingClient.SkuType.SUBS)}.purchaseHistoryRecordList
                        ?.getOrNull(0)?.purchaseToken
                val bundle = withContext(Dispatchers.IO) {
                    BaseAppCompactActivityProcessPurchase(purchaseToken,productId,loginAfterBuy,purchaseTok).run()
                }
                // A null reply leaves the screen as it is, with no toast or navigation.
                if (bundle != null) {
                    if (bundle.has("message")) {
                        bundle.optString("link", "none") == "none"
                    }
                    onBuyResponse(bundle, loginAfterBuy)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showToast(R.string.error_setting_account)
                loginActivity()
            }
        }
    }

    /**
     * The observer is bound to this activity's lifecycle, so each activity gets updates only while
     * it is active and loses the observer on destroy.
     */
    fun listenToBilling() {
        (application as MyApplication).billingHandler.purchaseUpdateEvent.observe(this,
            PurchaseListObserver(this@BaseAppCompactActivity)
        )
    }

    fun checkUserValidity(){

    }
    fun checkCancelStatus() {
        lifecycleScope.launch {
            // A null reply, from a missing repository or no response, is ignored.
            val response = MyApplication.dataRepository?.fetchValidity()
            if (response != null) {
                processValidityCheck(response)
            }
        }
    }

    fun processValidityCheck(jsonObject: JSONObject)
    {
        // A missing "valid" key counts as valid; only an explicit false logs out, e.g.
        // {"valid":false} logs out and shows the toast, while {} does nothing.
        val isValid = jsonObject.optBoolean("valid", true)
        if(!isValid){
            logOut()
            showToast("Your subscription isnt active, Please renew", true)
        }
    }

    fun onBuyResponse(jsonObject: JSONObject, needLogin: Boolean) {
        // Logs in only if all three hold: the reply has "jwt", "valid" is true and needLogin is
        // true; e.g. a valid reply with needLogin false just toasts its message, or "Error".
        if (jsonObject.has("jwt") && jsonObject.optBoolean("valid", false) && needLogin) {
            setLoginAfterBuy(false);
            val pass = jsonObject.getString("password")
            val userName = jsonObject.getString("username")
            val jwt = jsonObject.getString("jwt")
            val refreshToken = jsonObject.getString("refresh_token")
            // The email is passed empty because the purchase reply carries no email.
            loginUser("", pass, userName, jwt, refreshToken)
        } else {
            val message = jsonObject.optString("message", "Error")
            showToast(message)
            if (needLogin) {
                loginActivity()
            }
        }
    }

    open fun billingSuccess() {

    }

    protected fun isOnboardingDone(): Boolean {
        return navHandler!!.haveCompletedOnboarding()
    }

    protected fun isOnline(): Boolean {
        return AppStatus.getInstance(applicationContext).isOnline

    }

    protected fun isLoggedIn(): Boolean {
        return navHandler!!.isLoggedIn()
    }

    protected fun onboardingActivity() {

    }

    protected fun noInternetActivity() {
        val intent = Intent(applicationContext, NoInternet::class.java)
        startActivity(intent)
        finish()
    }

    protected fun loadingActivity(task: String) {
        val intent = Intent(applicationContext, LoadingActivity::class.java)
        intent.putExtra("task", task)
        startActivity(intent)
        finish()
    }

    protected fun mainActivity() {
        val intent = Intent(applicationContext, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    protected fun createAccountActivity() {
        // Sign-up goes through LoadingActivity with the "signup-loading" key that
        // loadingScreenBegin handles.
        loadingActivity("signup-loading")
    }

    protected fun firstActivity() {
        val intent = Intent(applicationContext, StartActivity::class.java)
        startActivity(intent)
        finish()
    }

    internal fun loginActivity() {
        val intent = Intent(applicationContext, Login::class.java)
        startActivity(intent)
        finish()
    }

    protected fun chooseCountryActivity(isFirstScreen: Boolean = false) {
        val intent = Intent(this@BaseAppCompactActivity, ChooseCountry::class.java)
        intent.putExtra("firstScreen", isFirstScreen)
        startActivity(intent)
        finish()
    }

    protected fun logEvent(type: String, bundle: Bundle) {
    }

    /**
     * The liveData block runs only once the LiveData is observed, and LoadPlansLiveData emits
     * through the given scope.
     */
    suspend fun loadPlans(forced: Boolean = false) : LiveData<Result<Collection<Plan>>> {
        return liveData {
            LoadPlansLiveData(this@BaseAppCompactActivity)(this)
        }
    }
    suspend fun loadCountries(forced: Boolean = false) : LiveData<Result<Collection<Country>>> {
        return liveData {
            LoadCountriesLiveData(this@BaseAppCompactActivity)(this)
        }
    }

    protected fun openContactUs() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://app-vendor.example/contact")
        startActivity(intent)
    }

    open fun checkInstallReferrer() {
        // A null navHandler or storageBox makes the comparison false, so the lookup still runs.
        if (navHandler?.storageBox?.getBoolean("checkedInstallReferrer", false) == true) {
            return // referrer already looked up
        }

        getInstallReferrerFromClient()
    }

    open fun getInstallReferrerFromClient() {
        val referrerClient = InstallReferrerClient.newBuilder(this).build()
        // The listener gets this activity and the client it belongs to; the result arrives later
        // through that callback.
        referrerClient.startConnection(InstallReferrerListener(this@BaseAppCompactActivity, referrerClient))
    }

    suspend fun onReferral(referral: String) {
        // Runs the referral request on the IO dispatcher so the caller's thread is not blocked.
        withContext(Dispatchers.IO) {
            BaseAppCompactActivityOnReferral(referral).run()
        }
    }

    protected fun countryChoosen(country: Country) {
        navHandler?.selectCountry(country)
        mainActivity()
    }

    /**
     * Evaluated on each access; below API 26 there is no autofill service, so it returns null.
     */
    val afm: AutofillManager?
        get() {
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) null
            else getSystemService(
                AutofillManager::class.java
            )
        }

    /**
     * Repeats the API check because callers may pass a manager obtained elsewhere.
     */
    fun saveDataAutofill(afm: AutofillManager?, resid: Int) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return
        if (afm == null)
            return
        afm.notifyViewExited(findViewById<View>(resid))
    }

    /**
     * The default reads this.afm at call time, so it is null below API 26 and the call returns
     * early.
     */
    fun cancelAutofill(afm: AutofillManager? = this.afm){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return
        if (afm == null)
            return
        afm.cancel()
    }

    fun saveUserToken(token: String) {
        navHandler?.saveUserToken(token)
    }

    /**
     * Only a reply with mode "take_action" acts: redirect "login" logs out and toasts the message,
     * "payment" starts the restore flow; the defaults "nope" and "redirect" never match, so any
     * other reply is ignored.
     */
    fun saveUserAction(action: String, options: JSONObject = JSONObject()) {
        lifecycleScope.launch () {
            val response: JSONObject? = MyApplication.dataRepository?.saveUserAction(action,options)
            println("ua = $response")
            if( response != null) {
                if (response.optString("mode", "nope") == "take_action") {
                    val redirect = response.optString("redirect", "redirect")
                    if (redirect == "login") {
                        // noSave is true so logOut does not post LOGGED_OUT, which would go back
                        // through this same method.
                        logOut(true)
                        val message = response.optString("message", "Error from server")
                        showToast(message)
                    } else if (redirect == "payment") {
                        loadingActivity("check-old-purchase")
                    }
                }
            }
        }
    }


    fun loginUser(email: String, password: String, username: String, token: String, refreshToken: String) {
        // A null navHandler counts as a failed login.
        val loggedIn: Boolean =
            navHandler?.saveLoginData(email, password, username, token, refreshToken) ?: false
        if (loggedIn) {
            saveUserAction("LOGGED_IN")
            afterLoginDo()
        } else {
            showToast(R.string.error_logging_in)
        }
    }

    fun afterLoginDo() {
        // A null selected country makes equals false, so the user goes to the main screen.
        if (navHandler?.getSelectedCountry().equals("sc")) {
            chooseCountryActivity(true)
        } else {
            mainActivity()
        }
    }

    fun logOut(noSave: Boolean = false) {
        val intent = Intent(
            this@BaseAppCompactActivity,
            OpenVPNService::class.java
        )
        // startService delivers this action to OpenVPNService to drop any active connection before
        // the login data is cleared.
        intent.action = "de.blinkt.openvpn.DISCONNECT_VPN"
        startService(intent)

        if (!noSave)
            saveUserAction("LOGGED_OUT")
        // Non-daemon timer; the task runs 2000 ms later on the timer's own thread, clears the
        // login and the connected server, opens StartActivity, then cancels the timer so its
        // thread ends.
        var timer = Timer("Temp", false)
        timer.schedule(object : TimerTask() {
            override fun run() {
                navHandler?.logout()
                BaseActivity.connectedServer = null
                firstActivity()
                timer.cancel()
            }
        }, 2000)
    }


    /**
     * Wraps the overload that takes the LiveDataScope; nothing runs until the LiveData is
     * observed.
     */
    fun deleteAccountCQ(): LiveData<Boolean> {
        return liveData {
            deleteAccountCQ(this)
        }
    }

    /**
     * Emits the single reply of the payment verification request once observed.
     */
    suspend fun purchaseData() : LiveData<JSONObject> = liveData {
        var retrofitResponse = DataFetcher.BackUrl.BK_VERIFY_PAYMENT.jsonObjectRequest(this@BaseAppCompactActivity)
        emit(retrofitResponse)
    }

    /**
     * Same as purchaseData, but for the profile request.
     */
    suspend fun profileData() : LiveData<JSONObject> = liveData {
        var retrofitResponse = DataFetcher.BackUrl.BK_PROFILE_INFO.jsonObjectRequest(this@BaseAppCompactActivity)
        emit(retrofitResponse)
    }
}
