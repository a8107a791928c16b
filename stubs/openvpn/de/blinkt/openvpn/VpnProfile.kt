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
    var name: String = name
        private set
    var username: String? = null
        private set
    var password: String? = null
        private set
    var serverName: String = ""
    var serverPort: String = "1194"
    var useUdp: Boolean = true

    fun setMName(name: String) {
        this.name = name
    }

    fun setMUsername(username: String) {
        this.username = username
    }

    fun setMPassword(password: String) {
        this.password = password
    }
}
