// Stand-in for the OpenVPN engine library's launcher: instead of a tunnel, it marks the profile
// connected and reports the connection as the engine does, through VpnStatus and the status broadcast.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile

object VPNLaunchHelper {
    fun startOpenVpn(profile: VpnProfile, context: Context) {
        ProfileManager.connectedProfile = profile
        OpenVPNService.connectedSince = System.currentTimeMillis()
        OpenVPNService.reportStatus(context, "CONNECTED", VpnStatus.ConnectionStatus.LEVEL_CONNECTED)
    }
}
