/*
 * Lists subscription plans and starts a purchase, or restores one, through billingHandler.
 * onCreate reads optional "ps" extras into the already-purchased flags, hands them to the adapter,
 * and then observes three streams. Plan data fills the adapter and triggers a price query. The
 * returned price map fills in adapter prices. Billing responses either show the loading view,
 * re-query purchases, or show an error dialog. The isSubscribing flag ignores repeated taps on
 * subscribe until a billing error resets it.
 */
package com.lantano.vpnappandroid

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lantano.vpnappandroid.logic.BillingHandler
import com.lantano.vpnappandroid.logic.PlanItemAdapter
import com.lantano.vpnappandroid.logic.StorageBox
import com.lantano.vpnappandroid.logic.model.Plan
import com.lantano.vpnappandroid.logic.model.PlanViewModel

class SubscribeActivity : BaseAppCompactActivity() {
    val vm by viewModels<PlanViewModel>()
    var bundle: Bundle? = null
    /**
     * Passed to the adapter; when true, the subscribe button opens the check-old-purchase loading
     * flow instead of buying, and both texts change to the restore wording.
     */
    var isAlreadyPurchased = false
    var isAlreadyPurchasedCode = ""
    /**
     * Only an error response resets this, CANCELED included; a successful response leaves it true,
     * so further taps stay ignored.
     */
    var isSubscribing = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscribe)
        val llm = LinearLayoutManager(applicationContext)
        val rv = findViewById<RecyclerView>(R.id.userPlans)
        rv.layoutManager = llm
        findViewById<RecyclerView>(R.id.userPlans).setHasFixedSize(true)
        val extras = intent.getBundleExtra("ps")
        if (extras != null) {
            bundle = extras
            this.isAlreadyPurchased = bundle?.getBoolean("alreadyPurchased") ?: false
            this.isAlreadyPurchasedCode = bundle?.getString("alreadyPurchasedCode","") ?: ""
        }
        // Created before the observers below because they insert plans and prices through it.
        adapter = PlanItemAdapter(applicationContext)
        adapter!!.isAlreadyPurchased = isAlreadyPurchased
        adapter!!.isAlreadyPurchasedCode = isAlreadyPurchasedCode
        val progressbar = findViewById<ProgressBar>(R.id.progressplan)
        progressbar.visibility = View.VISIBLE
        val rv_slider = findViewById<RecyclerView>(R.id.userPlans)
        rv_slider.adapter = adapter
        val cancelButton = findViewById<Button>(R.id.cancelButton)
        cancelButton.setOnClickListener { loginActivity() }

        // Each emission inserts every plan again without clearing the adapter. Products are
        // collected in plan order as the SKU list for the price query. A null plan or null product
        // throws here.
        vm.planData.observe(this) { planList ->
            planList?.let {
                val skus = ArrayList<String>()
                planList.forEach {
                    adapter?.insertItem(it!!)
                    skus.add(it!!.product!!)
                }
                val progressbar = findViewById<ProgressBar>(R.id.progressplan)
                progressbar.visibility = View.GONE
                val rv_slider = findViewById<RecyclerView>(R.id.userPlans)
                rv_slider.visibility = View.VISIBLE

                billingHandler.querySkuDetails(skus)
            }
        }

        billingHandler.skuMap.observe(this) { priceMap  ->
            priceMap?.let{
                adapter?.setPrice(it.toMutableMap())
            }
        }

        // Any error clears isSubscribing. CANCELED then does nothing more. ALREADY_OWNED
        // re-queries purchases without a dialog. Other errors hide the loading view and show the
        // error's strVal. A null error counts as success.
        billingHandler.billingResponse.observe(this) { response ->
            if (response.error != null) {
                isSubscribing = false
            }
            if (response.error != null && response.error != BillingHandler.BillingError.CANCELED) {

                // An already owned subscription is re-checked instead of shown as an error
                if (response.error == BillingHandler.BillingError.ALREADY_OWNED) {
                    billingHandler.queryPurchases()
                    return@observe
                } else {
                    val loadingView = findViewById<LinearLayout>(R.id.loadingView)
                    loadingView.visibility = View.GONE
                    showDialogInUI(R.string.error, response.error?.strVal!!)
                }

            }
            if (response.error == null) {
                billingSuccess()
            }

        }

        val subscribeButton = findViewById<Button>(R.id.subscribe_button)
        subscribeButton.setOnClickListener {
            // A second tap while a purchase is pending returns here, so buy is not started twice.
            if (isSubscribing) return@setOnClickListener
            isSubscribing = true;
            // Stored before branching, so the flag is set whether the restore or the buy path
            // runs, and it stays set even if billing later fails.
            StorageBox.getInstance(this).putBoolean("login_after_buy", true)
            if (isAlreadyPurchased) {
                loadingActivity("check-old-purchase")
            } else {
                // currentSKU must be non-null here, or the !! throws.
                billingHandler.buy(adapter?.currentSKU()!!, this)
            }
            val s = "Selected sku is, " + (adapter?.currentSKU() ?: "")
            println(s)
        }

        if (isAlreadyPurchased) {
            val purchaseText = findViewById<TextView>(R.id.purchaseText)
            purchaseText.text = getString(R.string.already_subscribed)
            val subscribeButton = findViewById<Button>(R.id.subscribe_button)
            subscribeButton.text = getString(R.string.restore_subscription)
        }
    }
    override fun skipScreen() {

    }
    /**
     * Success only shows the loading overlay; it is hidden again only by a later non-cancel,
     * non-owned error.
     */
    override fun billingSuccess() {
        val loadingView = findViewById<LinearLayout>(R.id.loadingView)
        loadingView.visibility = View.VISIBLE
    }
    override fun logException(t: Throwable) {
        TODO ("not implemented")
    }
    /**
     * The OK button has an empty handler, so tapping it only closes the dialog.
     */
    fun showDialogInUI(title: Int, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title).setMessage(message).setNegativeButton("OK") { _, _ -> }
        builder.create().show()
    }
    private var adapter: PlanItemAdapter? = null
}
