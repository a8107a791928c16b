// Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which is not served and drives a
// device tunnel: only the members the app calls. No tunnel, no native code, no traffic.
package de.blinkt.openvpn

import java.io.Serializable
import java.util.UUID

/**
 * A connection profile as ConfigParser reads it from an OpenVPN config.
 */
class VpnProfile(name: String) : Serializable {
    val uuid: UUID = UUID.randomUUID()
    var mName: String = name
    var mUsername: String? = null
    var mPassword: String? = null
    var serverName: String = ""
    var serverPort: String = "1194"
    var useUdp: Boolean = true
}
