// Stand-in for the OpenVPN engine library's profile list.
package de.blinkt.openvpn.core

import android.content.Context
import de.blinkt.openvpn.VpnProfile

class ProfileManager private constructor() {
    val profiles = mutableListOf<VpnProfile>()

    fun addProfile(profile: VpnProfile) {
        profiles.add(profile)
    }

    companion object {
        private var instance: ProfileManager? = null
        var connectedProfile: VpnProfile? = null

        /**
         * The context is ignored and no saved profiles are loaded, unlike the library.
         */
        fun getInstance(context: Context): ProfileManager? {
            if (instance == null) {
                instance = ProfileManager()
            }
            return instance
        }

        fun setConntectedVpnProfileDisconnected(context: Context) {
            connectedProfile = null
        }
    }
}
