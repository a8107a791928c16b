// Stand-in for the OpenVPN engine library's status keeper: the last state and log message.
package de.blinkt.openvpn.core

import android.content.Context

object VpnStatus {
    enum class ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    var lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED
        private set
    var lastState = "NOPROCESS"
        private set
    private var lastMessage = ""
    private var lastMessageResId = 0

    /**
     * Only records the state, whereas the library also passes each update to its registered state
     * listeners.
     */
    fun updateStateString(state: String, msg: String, resid: Int, level: ConnectionStatus) {
        lastState = state
        lastLevel = level
        lastMessage = msg.ifEmpty { state }
        lastMessageResId = resid
    }

    fun logError(resId: Int) {
        lastMessage = ""
        lastMessageResId = resId
    }

    fun isVPNActive(): Boolean {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED
    }

    fun getLastCleanLogMessage(context: Context): String {
        return if (lastMessageResId != 0) context.getString(lastMessageResId) else lastMessage
    }
}
