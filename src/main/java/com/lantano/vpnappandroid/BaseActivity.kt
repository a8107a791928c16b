/*
 * Shares VPN connection handling among activities that use the OpenVPN library: it turns the
 * selected country's config into a profile, asks for VPN permission, launches the tunnel and turns
 * status broadcasts into progress and status callbacks for subclasses. loadCountryConfigLiveCR
 * calls prepareVpn for each emitted config. startVpn records the server and requests permission,
 * and onActivityResult then launches with vpnProfile, so loadVpnProfile must have succeeded first.
 * setListeners registers receivers that feed receiveStatus and receiveTraffic, and onDestroy
 * unregisters them. onResume binds to OpenVPNService and onPause unbinds, while the companion
 * holds the bound service, connected server and stopwatch for every instance.
 */
package com.lantano.vpnappandroid

import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.net.VpnService
import android.os.AsyncTask
import android.os.IBinder
import android.util.Base64
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer

import com.android.volley.VolleyError
import com.lantano.vpnappandroid.logic.ResourceFetcher
import com.lantano.vpnappandroid.logic.Stopwatch
import com.lantano.vpnappandroid.logic.model.Country
import com.lantano.vpnappandroid.logic.model.MainActivityViewModel

import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ConfigParser
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper
import de.blinkt.openvpn.core.VpnStatus

import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

abstract class BaseActivity : BaseAppCompactActivity() {

    /**
     * Set by loadVpnProfile; onActivityResult dereferences it with !!, so it must be non-null
     * before a RESULT_OK launch.
     */
    protected var vpnProfile: VpnProfile? = null

    protected var statusConnection = false

    protected var waitConnection: WaitConnectionAsync? = null
    protected var inBackground = false
    /**
     * Both receivers stay null until setListeners runs; onDestroy unregisters only those that are
     * non-null.
     */
    private var br: BroadcastReceiver? = null
    private var trafficReceiver: BroadcastReceiver? = null

    /**
     * Stores the bound service in the companion's mVPNService, which every instance shares, and
     * clears it when the service disconnects.
     */
    private val mConnection: ServiceConnection = object: ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder: OpenVPNService.LocalBinder = service as OpenVPNService.LocalBinder
            mVPNService = binder.service
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mVPNService = null
        }
    }
    /**
     * Holds the result of bindService in onResume, so onPause calls unbindService only after a
     * successful bind and resets the flag to avoid a second unbind.
     */
    var isBindedService = false
    private var toolbar: Toolbar? = null
    private var fullLayout: DrawerLayout? = null
    var widthWindow = 0
    var heightWindow = 0

    val vm by viewModels<MainActivityViewModel>()

    var hideCurrentConnection = false

    protected abstract fun disconnected(fromResume: Boolean = false)

    abstract fun prepareVpn()
    abstract fun prepareStopVPN()

    companion object{
        // Request code passed to startActivityForResult and matched again in onActivityResult.
        const val START_VPN_PROFILE = 70
        const val BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS"
        // Companion fields live as long as the process, so a server recorded by one activity is
        // what checkStatus compares against in another.
        var mVPNService: OpenVPNService? = null
        @JvmField
        var connectedServer: Country? = null
        private var stopwatch: Stopwatch? = null

        @JvmStatic
        fun sendTouchButton(button: String?) {}
    }


    /**
     * Does not connect here: it restarts MainActivity with the server stored under the Country
     * canonical name plus both flags. A null server does nothing.
     */
    fun newConnecting(server: Country?, fastConnection: Boolean, autoConnection: Boolean){
        if (server != null){
            val intent = Intent(this, MainActivity::class.java)
            intent.putExtra(Country::class.java.canonicalName, server)
            intent.putExtra("fastConnection", fastConnection)
            intent.putExtra("autoConnection", autoConnection)
            startActivity(intent)
        }
    }

    /**
     * Runs the request on the IO dispatcher. On success it uses the response's "ip" field, falling
     * back to the selected country's ip. On error it uses that ip or the literal "Protected".
     */
    suspend fun fetchIpAddress(){
        withContext(Dispatchers.IO) {
            val fetcher = ResourceFetcher(this@BaseActivity)
            val options = ResourceFetcher.FetchOptions(resources.getString(R.string.api_location)+ "/ip/ipToLocation?from=mobile")
            fetcher.fetchJson(options, object :
                ResourceFetcher.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    setIpAddress(response.optString("ip", vm.selectedCountry.value?.ip))
                }

                override fun onError(error: VolleyError) {
                    setIpAddress(vm.selectedCountry.value?.ip ?: "Protected")
                }
            })
        }
    }

    abstract fun setProgressStatus(percent: Int)
    abstract fun setIpAddress(ip: String)
    abstract fun setProgressText(text: String?)
    abstract fun receiveTraffic(intent: Intent)
    abstract fun changeServerStatus(valueOf: VpnStatus.ConnectionStatus?, logText: String)
    var localeCountries: Void? = null

    /**
     * Snapshots the selected country as connectedServer, so later status broadcasts are matched
     * against the server chosen at this moment, not a later selection.
     */
    protected fun startVpn(): Unit {
        stopwatch = Stopwatch()
        connectedServer = vm.selectedCountry.value
        hideCurrentConnection = true

        // VpnService.prepare returns an intent only while the user has not yet granted VPN
        // permission. When it returns null, onActivityResult is called directly with RESULT_OK so
        // both paths share one launch step.
        val intent: Intent? = VpnService.prepare(this)
        if (intent != null) {
            // Marks the state as waiting for user input while the permission dialog is shown.
            VpnStatus.updateStateString(
                "USER_VPN_PERMISSION",
                "",
                R.string.state_user_vpn_permission,
                VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT
            )
            // Ask the user for the VPN permission
            try {
                startActivityForResult(intent, START_VPN_PROFILE)
            } catch (ane: ActivityNotFoundException) {
                // No activity can handle the permission intent, so the error is logged and no
                // tunnel is started.
                VpnStatus.logError(R.string.no_vpn_support_image)
            }
        } else {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null)
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as the user declining permission, calls
        // prepareStopVPN whatever the request code. RESULT_OK with another request code does
        // nothing.
        when(resultCode) {
            RESULT_OK -> {
                when(requestCode){
                    START_VPN_PROFILE -> {
                        VPNLaunchHelper.startOpenVpn(vpnProfile!!, baseContext)
                    }
                }
            }
            else -> {
                prepareStopVPN()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Bind to the service
        val intent = Intent(this, OpenVPNService::class.java)
        intent.setAction("de.blinkt.openvpn.START_SERVICE")
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        isBindedService = bindService(intent, mConnection, BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        // Nothing in this class sets this back to false.
        inBackground = true
        if (isBindedService) {
            isBindedService = false
            unbindService(mConnection)
        }

    }

    /**
     * Returns the tunnel state only when the connected server's id equals the selected country's
     * id. For example, connected id 5 and selected id 7 give false even if the VPN is up. Both ids
     * and the selected country must be non-null here.
     */
    fun checkStatus(): Boolean {
        println("1: $connectedServer")
        println("2: ${vm.selectedCountry.value}")

        var status = false
        if (connectedServer != null && connectedServer!!.id!! == vm.selectedCountry.value!!.id!!) {
            status = VpnStatus.isVPNActive()
        }
        return status
    }

    fun makeToast(text: String) {
        Toast.makeText(
            this.applicationContext,
            text,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Only sleeps 40 seconds on a background thread. An interrupt prints the stack trace and the
     * task ends early.
     */
    protected class WaitConnectionAsync : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            try {
                TimeUnit.SECONDS.sleep(40L)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            return null
        }
    }

    fun getRandomServer(): Country?{
        return null
    }

    protected fun useToolbar(): Boolean {
        return true
    }

    protected fun useMenu(): Boolean {
        return true
    }

    protected fun useHomeButton(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()

        if(br!=null){
            unregisterReceiver(br)
        }
        if(trafficReceiver!=null){
            unregisterReceiver(trafficReceiver)
        }
    }

    /**
     * Observes with this activity as lifecycle owner, so prepareVpn runs for each config value,
     * null included, only while the activity is started.
     */
    fun loadCountryConfigLiveCR(){
        vm.getSelectedCountryConfig().observe(this, object: Observer<String?>{
            override fun onChanged(value: String?) {
                prepareVpn()
            }
        })
    }

    /**
     * Returns true only when the config decodes, parses and the profile is added to
     * ProfileManager. The first catch takes any exception, including a missing selected country or
     * config, and returns false.
     */
    protected open fun loadVpnProfile(): Boolean {
        val conf: ByteArray
        try {
            conf = Base64.decode(vm.selectedCountry.value!!.config, Base64.DEFAULT)

        }catch (e: Exception){
            e.printStackTrace()
            return false
        }

        val cp: ConfigParser = ConfigParser()
        return try {
            val isr = InputStreamReader(ByteArrayInputStream(conf))
            cp.parseConfig(isr)
            vpnProfile = cp.convertProfile()
            // The profile is named after the selected country.
            vpnProfile?.mName = vm.selectedCountry.value!!.name!!

            vpnProfile!!.mUsername = "YOUR_VPN_USERNAME"
            vpnProfile!!.mPassword = "YOUR_VPN_PASSWORD"

            // Add the profile to the list of connection profiles
            ProfileManager.getInstance(this)!!.addProfile(vpnProfile!!)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (ce: ConfigParser.ConfigParseError) {
            ce.printStackTrace()
            false
        }
    }

    protected fun setListeners(){

        //The filter's action is BROADCAST_ACTION
        val statusFilter = IntentFilter(BROADCAST_ACTION)
        br = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                receiveStatus(context, intent)
            }
        }
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, br, statusFilter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // Traffic broadcasts are passed unchanged to the subclass's receiveTraffic.
        val trafficFilter = IntentFilter("traffic_action")
        trafficReceiver = object : BroadcastReceiver(){
            override fun onReceive(context: Context, intent: Intent) {
                receiveTraffic(intent)
            }
        }
        ContextCompat.registerReceiver(this, trafficReceiver, trafficFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun receiveStatus(context: Context, intent: Intent) {
        // Map the detailed connection state to a progress percentage
        when (intent.getStringExtra("detailstatus")) {
            "CONNECTED" -> setProgressStatus(100)
            "GET_CONFIG" -> setProgressStatus(80)
            "ASSIGN_IP" -> setProgressStatus(90)
            "AUTH" -> setProgressStatus(60)
        }
        // The status is forwarded only for the server that is both connected and selected. valueOf
        // throws if the "status" extra is missing or unknown.
        if (checkStatus()) {
            val status = VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status")!!)
            changeServerStatus(status, VpnStatus.getLastCleanLogMessage(applicationContext))
        }
        // On NOPROCESS it waits one second and stops only if the tunnel is still inactive then.
        // The sleep blocks the thread running onReceive for that second.
        if (intent.getStringExtra("detailstatus") == "NOPROCESS") {
            try {
                TimeUnit.SECONDS.sleep(1L)
                if (!VpnStatus.isVPNActive()) {
                    prepareStopVPN()
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }
}
