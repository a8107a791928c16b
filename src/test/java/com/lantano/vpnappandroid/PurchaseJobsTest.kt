/*
 * Robolectric tests of LoadingActivity's tasks, the subscribe screen, purchase updates and the
 * install referrer lookup. The billing handler is driven by calling its callbacks directly, with
 * results and with SkuDetails or Purchase objects built from JSON. Server replies come from
 * BackendStandIn or are handed to the screen as JSON. Each test reads what the screens show, the
 * next activity's intent, the latest toast or dialog, logged lines and the StorageBox flags, such
 * as login_after_buy.
 */
package com.lantano.vpnappandroid

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.lantano.vpnappandroid.logic.LoadingActivity
import com.lantano.vpnappandroid.logic.StorageBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn

/** Jobs 11-14: loading tasks, the subscribe screen, purchase updates and the install referrer. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    private val app get() = AppHost.app
    /**
     * These are getters, so each use takes a fresh StorageBox and the application's current
     * billing handler.
     */
    private val store get() = StorageBox(app)
    private val billing get() = app.billingHandler

    @Before
    fun setUp() = AppHost.boot()

    /**
     * The task extra picks which job LoadingActivity runs.
     */
    private fun loading(task: String): LoadingActivity =
        AppHost.start(Intent(app, LoadingActivity::class.java).putExtra("task", task))

    /**
     * Searches from the window's decor view, so one helper serves whole activities as well as
     * single list rows.
     */
    private fun text(screen: android.app.Activity, id: Int) = text(screen.window.decorView, id)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    private fun assertOpens(cls: Class<*>) = assertEquals(cls.name, AppHost.nextIntent().component!!.className)

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * A purchase of vpn_monthly with purchaseState 0 and a fixed token; the tests vary only the
     * signature.
     */
    private fun purchase(signature: String) = Purchase(JSONObject().put("productId", "vpn_monthly")
        .put("purchaseToken", "token-1").put("purchaseState", 0).toString(), signature)

    // ---- 11. Loading tasks

    @Test
    fun signupLoadingOpensSubscribeWithoutPurchase() {
        val screen = loading("signup-loading")
        // Signup loading fetches the plans and opens Subscribe; the two plans expected are those
        // BackendStandIn serves from its data file at /v2/api/androidPlans.
        assertEquals(app.getString(R.string.getting_data_from_server), text(screen, R.id.loadingTextView))
        assertOpens(SubscribeActivity::class.java)
        assertEquals(2, MyApplication.dataRepository!!.plans!!.size)
    }

    @Test
    fun signupLoadingWithoutServerReturnsToLogin() {
        // With BackendStandIn stopped, the plan request cannot connect, so the task falls back to
        // Login with the connection toast.
        BackendStandIn.stop()
        loading("signup-loading")
        assertOpens(Login::class.java)
        assertEquals(app.getString(R.string.cannot_connect_server), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun restoreWithoutPurchaseReturnsToLogin() {
        val screen = loading("check-old-purchase")
        assertEquals(app.getString(R.string.restoring_purchase_please_wait), text(screen, R.id.loadingTextView))
        assertOpens(Login::class.java)
        // The default of true means this passes only if the flag was actually stored as false.
        assertFalse(store.getBoolean("login_after_buy", true))
        assertEquals(app.getString(R.string.no_purchase_to_restore), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun afterPurchaseAndBillingVerifyWithoutPurchase() {
        // Two tasks run in one test: with nothing bought, after-purchase fails to Login with an
        // error toast, while billing-verify opens StartActivity.
        loading("after-purchase")
        assertOpens(Login::class.java)
        assertEquals(app.getString(R.string.error_setting_account), ShadowToast.getTextOfLatestToast())
        loading("billing-verify")
        assertOpens(StartActivity::class.java)
    }

    // ---- 12. Subscribe

    private fun subscribe(ps: Bundle = Bundle()): SubscribeActivity {
        val screen = AppHost.start<SubscribeActivity>(Intent(app, SubscribeActivity::class.java).putExtra("ps", ps))
        // Waits for two laid-out rows, because the plan list is filled after the screen starts.
        AppHost.waitFor("the plans") { screen.findViewById<RecyclerView>(R.id.userPlans).childCount == 2 }
        return screen
    }

    private fun row(screen: SubscribeActivity, i: Int) = screen.findViewById<RecyclerView>(R.id.userPlans).getChildAt(i)

    /**
     * A row counts as selected only when both its check icon and its box background were made from
     * the selected-state resources.
     */
    private fun isSelected(row: View) =
        shadowOf(row.findViewById<ImageView>(R.id.planChecked).drawable).createdFromResId == R.drawable.ic_check_circle_black_24dp &&
            shadowOf(row.findViewById<View>(R.id.planBox).background).createdFromResId == R.drawable.card_edge

    /** The store's answer to the price query, handed in as the store would. */
    private fun prices() {
        billing.onSkuDetailsResponse(result(BillingResponseCode.OK),
            listOf("vpn_monthly" to "€4.99", "vpn_yearly" to "€39.99").map { (id, price) ->
                SkuDetails(JSONObject().put("productId", id).put("type", "subs").put("price", price).toString())
            }.toMutableList())
        // Waits until both SkuDetails are in skuProductMap before any row is checked.
        AppHost.waitFor("the prices") { billing.skuProductMap.value?.size == 2 }
    }

    @Test
    fun subscribeListsPlansWithPricesAndStartsPurchase() {
        val screen = subscribe()
        // Before prices arrive the price slot is empty, which leaves the double space in "for  a
        // month"; after prices() the same row reads "for €4.99 a month".
        assertEquals(listOf("Monthly", "All servers, no limits, for  a month", "Yearly", "All servers, no limits, for  a year"),
            AppHost.texts(screen.findViewById(R.id.userPlans)))
        assertTrue(isSelected(row(screen, 0)))
        assertFalse(isSelected(row(screen, 1)))

        prices()
        assertEquals("All servers, no limits, for €4.99 a month", text(row(screen, 0), R.id.planDesc))
        assertEquals("All servers, no limits, for €39.99 a year", text(row(screen, 1), R.id.planDesc))

        row(screen, 1).findViewById<View>(R.id.planBox).performClick()
        // The selection moves to the clicked row, and the first row is cleared.
        AppHost.waitFor("the selection to move") { isSelected(row(screen, 1)) }
        assertFalse(isSelected(row(screen, 0)))

        screen.findViewById<Button>(R.id.subscribe_button).performClick()
        // Clicking subscribe stores login_after_buy and marks the screen as subscribing.
        assertTrue(store.getBoolean("login_after_buy", false))
        assertTrue(screen.isSubscribing)
    }

    @Test
    fun subscribeHandlesStoreAnswersAndCancel() {
        val screen = subscribe()
        prices()
        val button = screen.findViewById<Button>(R.id.subscribe_button)
        // Each round clicks subscribe, feeds the store's answer with no purchases, and waits until
        // the screen allows another click.
        fun answer(code: Int) {
            button.performClick()
            assertTrue(screen.isSubscribing)
            billing.onPurchasesUpdated(result(code), null)
            AppHost.waitFor("the button to be usable") { !screen.isSubscribing }
        }
        answer(BillingResponseCode.USER_CANCELED)
        answer(BillingResponseCode.ITEM_ALREADY_OWNED)
        // ITEM_ALREADY_OWNED makes the handler query subscriptions, as its log shows; neither
        // answer so far raises a dialog.
        assertTrue(ShadowLog.getLogsForTag("BILLING_HANDLER").any { it.msg == "queryPurchases: SUBS" })
        assertNull(ShadowDialog.getLatestDialog())

        // Any other code, here DEVELOPER_ERROR, ends in a dialog that reads Other Error.
        answer(BillingResponseCode.DEVELOPER_ERROR)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Other Error", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        screen.findViewById<Button>(R.id.cancelButton).performClick()
        assertOpens(Login::class.java)
    }

    @Test
    fun subscribeWithExistingPurchaseOffersRestore() {
        val screen = subscribe(Bundle().apply {
            putBoolean("alreadyPurchased", true)
            putString("alreadyPurchasedCode", "vpn_monthly")
        })
        // With alreadyPurchased set in ps, the screen offers a restore instead of a purchase, and
        // the button opens the check-old-purchase task.
        assertEquals(app.getString(R.string.already_subscribed), text(screen, R.id.purchaseText))
        assertEquals(app.getString(R.string.restore_subscription), text(screen, R.id.subscribe_button))
        screen.findViewById<Button>(R.id.subscribe_button).performClick()
        val intent = AppHost.nextIntent()
        assertEquals(LoadingActivity::class.java.name, intent.component!!.className)
        assertEquals("check-old-purchase", intent.getStringExtra("task"))
    }

    // ---- 13. Purchase updates

    @Test
    fun unverifiedPurchaseUpdateIsDropped() {
        subscribe()
        // An OK answer with a purchase whose signature the test expects to be refused; waiting on
        // billingResponse makes the null checks run only after the update was handled.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase("bm90LXNpZ25lZA==")))
        AppHost.waitFor("the billing response") { billing.billingResponse.value != null }
        assertNull(billing.purchaseUpdateEvent.value)
        assertNull(billing.activePurchase())
    }

    @Test
    fun deliveredPurchaseIsRefusedByServer() {
        val screen = subscribe()
        store.putBoolean("login_after_buy", true)
        // Feeds the purchase list straight to the observer; BackendStandIn's /v2/api/verifyAndroid
        // always replies valid false with this message, which the app shows as a toast before it
        // returns to Login.
        PurchaseListObserver(screen).onChanged(listOf(purchase("c2ln")))
        assertOpens(Login::class.java)
        assertEquals("The purchase could not be verified with the licence server", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun approvedPurchaseLogsIn() {
        val screen = subscribe()
        store.putBoolean("login_after_buy", true)
        // Hands the screen an approving reply directly, since BackendStandIn never approves a
        // purchase; the screen logs in, stores the token and clears login_after_buy.
        screen.onBuyResponse(JSONObject().put("valid", true).put("jwt", "tok-alice-0001").put("password", "alice-pass-1")
            .put("username", "alice@example.com").put("refresh_token", "ref-alice-0001"), true)
        assertOpens(MainActivity::class.java)
        assertTrue(store.getBoolean("loggedIn", false))
        assertEquals("tok-alice-0001", store.getString("user_token", ""))
        assertFalse(store.getBoolean("login_after_buy", true))
    }

    // ---- 14. Install referrer

    private fun lookups() = ShadowLog.getLogsForTag("InstallReferrerClient").count { it.msg.startsWith("Starting install referrer") }

    @Test
    fun installReferrerIsStoredAndSentOnce() {
        // Makes Log.isLoggable true for this tag at VERBOSE and above.
        ShadowLog.setLoggable("InstallReferrerClient", Log.VERBOSE)
        val screen = AppHost.start(StartActivity::class.java)
        assertEquals(1, lookups())
        // The default equals the expected value, so this holds when nothing is stored; the first
        // start looks up once, stores no referrer and leaves the checked flag off.
        assertEquals("referrer", store.getString("referrer", "referrer"))
        assertFalse(store.getBoolean("checkedInstallReferrer", false))

        // A client that reports itself ready, answers OK at once and returns a fixed referrer.
        val client = object : InstallReferrerClient() {
            override fun isReady() = true
            override fun startConnection(listener: InstallReferrerStateListener) =
                listener.onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK)
            override fun endConnection() {}
            override fun getInstallReferrer() = ReferrerDetails(Bundle().apply { putString("install_referrer", "utm_source=ad") })
        }
        // Drives the listener by hand: it stores the referrer, sets the checked flag and sends the
        // referrer to /v2/api/handleReferrer, where BackendStandIn records it in referrals.
        client.startConnection(InstallReferrerListener(screen, client))
        AppHost.waitFor("the referral at the server") { BackendStandIn.referrals == listOf("utm_source=ad") }
        assertEquals("utm_source=ad", store.getString("referrer", ""))
        assertTrue(store.getBoolean("checkedInstallReferrer", false))

        // With checkedInstallReferrer set, a second start makes no new lookup, so the count stays
        // at one.
        AppHost.start(StartActivity::class.java)
        assertEquals(1, lookups())
    }
}
