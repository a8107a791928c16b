// Stand-in for the OpenVPN engine library's service: the app binds it (START_SERVICE) for connectTime
// and management, and sends it the disconnect intent. Stopping reports NOTCONNECTED / NOPROCESS.
package de.blinkt.openvpn.core

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class OpenVPNService : Service() {

    interface OpenVPNManagement {
        fun stopVPN(replaceConnection: Boolean): Boolean
    }

    inner class LocalBinder : Binder() {
        val service: OpenVPNService
            get() = this@OpenVPNService
    }

    companion object {
        const val START_SERVICE = "de.blinkt.openvpn.START_SERVICE"
        const val DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN"
        var connectedSince = 0L

        fun reportStatus(context: Context, state: String, level: VpnStatus.ConnectionStatus) {
            VpnStatus.updateStateString(state, "", 0, level)
            val intent = Intent("de.blinkt.openvpn.VPN_STATUS")
            intent.setPackage(context.packageName)
            intent.putExtra("status", level.name)
            intent.putExtra("detailstatus", state)
            context.sendBroadcast(intent)
        }
    }

    val connectTime: Long
        get() = connectedSince

    val management: OpenVPNManagement?
        get() = if (VpnStatus.isVPNActive()) object : OpenVPNManagement {
            // replaceConnection is ignored and no process is stopped. Only static state is cleared
            // and NOTCONNECTED is reported, whereas the library's management stops the running
            // OpenVPN process.
            override fun stopVPN(replaceConnection: Boolean): Boolean {
                stop()
                return true
            }
        } else null

    private fun stop() {
        ProfileManager.connectedProfile = null
        connectedSince = 0L
        reportStatus(this, "NOPROCESS", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
    }

    // Only a binding with START_SERVICE gets the local binder; any other action gets none.
    override fun onBind(intent: Intent?): IBinder? {
        return if (intent?.action == START_SERVICE) LocalBinder() else null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == DISCONNECT_VPN && VpnStatus.isVPNActive()) {
            stop()
        }
        return START_NOT_STICKY
    }
}
