/*
 * Runs the main VPN screen. It starts or stops the tunnel from the start button, and it redraws
 * the screen when the base activity reports a change in connection state. On creation it builds a
 * rating dialog and then starts the view model's load. When loading ends it either shows the
 * selected country and calls init, or opens the country chooser. The connected and disconnected
 * redraws touch the same group of views, and each records a user action with the server id unless
 * it runs on resume. Stopping also logs the session length to analytics.
 */
package com.lantano.vpnappandroid

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope

import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.lantano.vpnappandroid.logic.AppStatus
import com.lantano.vpnappandroid.logic.ImageLoadTask
import com.lantano.vpnappandroid.logic.model.Country

import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONObject

class MainActivity : BaseActivity() {
    var onStartPressed = false
    private lateinit var ratingDialog : RatingDialog

    companion object {
        val SELECTED_COUNTRY_STRING = "SELECTED_COUNTRY_STRING"
        val COUNTRY_JSON = "COUNTRY_JSON"
    }
    /**
     * Stays true until the first traffic broadcast arrives while connected. Nothing shown here
     * resets it, so only the first broadcast in this activity's lifetime is blanked.
     */
    private var firstData = true

    override fun setProgressText(text: String?) {
        findViewById<TextView>(R.id.vpnProgressText).text = text
    }
    /**
     * Only LEVEL_CONNECTED sets statusConnection to true and runs connected(), which logs
     * VPN_CONNECTED. LEVEL_NOTCONNECTED just hides the loading card and leaves the flag as it was.
     * Every other status shows logText and sets the flag to false.
     */
    override fun changeServerStatus(status: VpnStatus.ConnectionStatus?, logText: String) {
        when (status) {
            VpnStatus.ConnectionStatus.LEVEL_CONNECTED -> {
                statusConnection = true
                findViewById<CardView>(R.id.loadingModule).visibility = View.GONE
                connected()
            }
            VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED -> {
                findViewById<CardView>(R.id.loadingModule).visibility = View.GONE

            }
            else -> {
                findViewById<TextView>(R.id.vpnProgressText).text = logText
                findViewById<CardView>(R.id.loadingModule).visibility = View.GONE
                statusConnection = false
            }
        }
    }

    /**
     * Clears the connection flag and the pending wait before redrawing. connectedServer is nulled
     * last, and disconnected() takes its server id from vm.selectedCountry, not from
     * connectedServer.
     */
    override fun prepareStopVPN() {
        statusConnection = false
        waitConnection?.cancel(false)

        findViewById<CardView>(R.id.loadingModule).visibility = View.GONE
        disconnected()
        connectedServer = null
    }

    /**
     * Traffic is ignored unless checkStatus() reports a running VPN. The first counted broadcast
     * writes empty strings. Later ones put the download_session and upload_session extras into the
     * traffic_in and traffic_out format strings.
     */
    override fun receiveTraffic(intent: Intent) {
        if (checkStatus()) {
            var inTraffic = ""
            var outTraffic = ""
            if (firstData) {
                firstData = false
            } else {
                inTraffic = String.format(resources.getString(R.string.traffic_in), intent.getStringExtra("download_session"))
                outTraffic = String.format(resources.getString(R.string.traffic_out), intent.getStringExtra("upload_session"))
            }
            findViewById<TextView>(R.id.data_in).text = inTraffic;
            findViewById<TextView>(R.id.data_out).text = outTraffic;

        }
    }

    /**
     * Does nothing, so the setProgressStatus(40) call in prepareVpn has no visible effect.
     */
    override fun setProgressStatus(percent: Int) { }
    /**
     * Redirects only when the user is not logged in; otherwise it does nothing.
     */
    override fun skipScreen() {
        if (!isLoggedIn()) {
            loginActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ratingDialog = RatingDialog.Builder(this)
            .threshold(3F)
            .session(3)
            .onRatingBarFormSumbit(object : RatingDialog.Builder.RatingDialogFormListener {
                override fun onFormSubmitted(feedback: String) {
                    vm.sendFeedback(feedback)
                }
            }).build()

        // Runs each time the loading flag becomes false. If no country is selected, the chooser
        // opens instead of init.
        vm.isLoading.observe(this, Observer { isLoading ->
            if (!isLoading) {
                vm.selectedCountry.value?.let {
                    setCountryInfo(it)
                    init()
                } ?: run {
                    chooseCountryActivity(true)
                }
            }
        })
        // lifecycleScope cancels this purchase check if the activity is destroyed first.
        lifecycleScope.launch {
            billingHandler.activePurchase()
        }
        // The observer is registered before load() is called, so a result that arrives right away
        // is still seen.
        vm.load()

        findViewById<Button>(R.id.changeCountryButton).setOnClickListener { chooseCountryActivity()  }
        findViewById<Button>(R.id.startButton).setOnClickListener {
            // With no country data the click does nothing at all, and the button text stays
            // unchanged.
            vm.selectedCountryData.value ?: return@setOnClickListener
            setProgressText(resources.getString(R.string.please_wait))
            findViewById<ProgressBar>(R.id.progressButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.startButton).text = resources.getText(R.string.please_wait)
            if (checkStatus()) {
                stopVpn()
            } else {
                // If offline, this opens the no-internet screen and finishes this activity, and
                // the config load is skipped.
                checkInternet()
                if (!isFinishing) loadCountryConfigLiveCR()
            }
        }
        // Opens the About screen and finishes this one, so going back does not return here.
        findViewById<ImageView>(R.id.submitEditNote).setOnClickListener {
            startActivity(Intent(this, About::class.java))
            finish()
        }

    }

    override fun logException(t: Throwable) { TODO("not implemented") }
    /**
     * setProgressStatus and connecting() only update the UI. startVpn runs only after
     * loadVpnProfile() returns true.
     */
    override fun prepareVpn() {
        findViewById<ProgressBar>(R.id.progressButton).visibility = View.VISIBLE
        findViewById<TextView>(R.id.vpnProgressText).text = getString(R.string.preparing)

        if (loadVpnProfile()) {
            setProgressStatus(40)
            connecting()
            startVpn()
        } else {
            findViewById<CardView>(R.id.loadingModule).visibility = View.GONE
            Toast.makeText(this, getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show()
        }
    }

    override fun setIpAddress(ip: String) {
        findViewById<TextView>(R.id.ipAddressTextMain).text = ip
    }

    /**
     * Passes fromResume = true, so redrawing the current state never records a user action.
     */
    fun init() {
        setListeners()

        if (checkStatus()) {
            connected(fromResume = true)
        } else {
            disconnected(fromResume = true)
        }
        changeStatusBarColor()

    }

    private fun changeStatusBarColor() {
        // The status bar colour can only be set on API 21 and higher; on older versions this step
        // is skipped.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.green2);
        }
    }

    private fun connecting() {
        findViewById<Button>(R.id.startButton).text = resources.getString(R.string.state_connecting)
        findViewById<TextView>(R.id.serverStatusHome).text = resources.getString(R.string.state_connecting)
        findViewById<Button>(R.id.changeCountryButton).visibility = View.GONE
    }

    /**
     * The IP lookup runs in GlobalScope, not the activity's scope, so it outlives the screen. The
     * action log uses vm.selectedCountry.value!!, which throws if no country is selected.
     */
    private fun connected(fromResume: Boolean = false) {
        GlobalScope.launch {
            fetchIpAddress()
        }

        findViewById<Button>(R.id.startButton).text = resources.getString(R.string.cancel_connection)
        findViewById<Button>(R.id.startButton).setTextColor(ContextCompat.getColor(this, R.color.colorAccent2))
        findViewById<TextView>(R.id.serverStatusHome).text = resources.getString(R.string.state_connected)
        findViewById<CardView>(R.id.usageInfoLayout).visibility = View.VISIBLE
        findViewById<Button>(R.id.changeCountryButton).visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressButton).visibility = View.GONE
        if (!fromResume) {
            saveUserAction("VPN_CONNECTED", JSONObject().put("serverId", vm.selectedCountry.value!!.id))
        }

    }

    /**
     * The data_in and data_out texts are not cleared here. The logged "in" and "out" values are
     * whatever the traffic receiver last displayed.
     */
    override fun disconnected(fromResume: Boolean) {
        setIpAddress(resources.getString(R.string.not_protected))
        findViewById<Button>(R.id.startButton).text = resources.getString(R.string.action_connect)
        findViewById<Button>(R.id.startButton).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextView>(R.id.serverStatusHome).text = resources.getString(R.string.state_disconnected)
        findViewById<CardView>(R.id.usageInfoLayout).visibility = View.GONE
        findViewById<Button>(R.id.changeCountryButton).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.progressButton).visibility = View.GONE
        if (!fromResume) {
            saveUserAction("VPN_DISCONNECTED",
                JSONObject().put("serverId",
                    vm.selectedCountry.value!!.id)
                    .put("in", findViewById<TextView>(R.id.data_in).text.toString())
                    .put("out", findViewById<TextView>(R.id.data_out).text.toString())
            )
        }
    }


    /**
     * Reads connectTime before the profile is marked disconnected and management is told to stop.
     * The VPN is stopped by that point, yet the session duration can still be computed from the
     * saved value.
     */
    private fun stopVpn() {
        findViewById<ProgressBar>(R.id.progressButton).visibility = View.VISIBLE
        setProgressText(resources.getString(R.string.stopping_vpn))
        val startedTimestamp = mVPNService?.connectTime
        ProfileManager.setConntectedVpnProfileDisconnected(this)

        mVPNService?.management?.stopVPN(false)
        setProgressText(getString(R.string.please_wait))

        findViewById<CardView>(R.id.loadingModule).visibility = View.GONE

        // The duration is current time minus connectTime. For example, connectTime 1,000,000 and
        // current time 1,090,000 give a VALUE of 90,000. If the service or its connectTime is
        // null, no event is logged.
        startedTimestamp?.let {
            val currentTimestamp = System.currentTimeMillis()
            val timeSpent = currentTimestamp - startedTimestamp
            val spendVirtualCurrencyConnectionCountry = Bundle().apply {
                putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, vm.selectedCountry.value!!.id)
                putString(FirebaseAnalytics.Param.ITEM_NAME, "connection_country")
                putLong(FirebaseAnalytics.Param.VALUE, timeSpent)
            }
            logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, spendVirtualCurrencyConnectionCountry)
        }

        // The dialog is shown after every stop. The builder's threshold and session settings are
        // passed to the library.
        ratingDialog.show()
    }

    /**
     * c.code!! throws if the country has no code. The flag is handed to ImageLoadTask along with
     * the ImageView.
     */
    private fun setCountryInfo(c: Country) {
        findViewById<TextView>(R.id.countryName).text = c.name
        ImageLoadTask(c.code!!, findViewById<ImageView>(R.id.countryFlag))
    }

    fun checkInternet() {
        // Opens the offline screen and finishes this activity. The start button checks isFinishing
        // afterwards to skip loading the config.
        if (!AppStatus.getInstance(applicationContext).isOnline) {
            startActivity(Intent(applicationContext, NoInternet::class.java))
            finish()
        }

    }

    override fun onResume() {
        super.onResume()
        // The comparison with false skips the redraw while loading is still in progress and while
        // the value is null. Both redraws pass true, so resuming never logs an action.
        if (vm.isLoading.value == false) {
            if (checkStatus()) {
                connected(true)
            } else {
                disconnected(true)
            }

            changeStatusBarColor()
        }
    }
}
