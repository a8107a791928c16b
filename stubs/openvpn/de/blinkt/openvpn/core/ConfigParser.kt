// Stand-in for the OpenVPN engine library's config parser: it really reads the config text, one
// directive a line, and rejects a config that it can't turn into a profile.
package de.blinkt.openvpn.core

import de.blinkt.openvpn.VpnProfile
import java.io.BufferedReader
import java.io.IOException
import java.io.Reader

class ConfigParser {
    class ConfigParseError(message: String) : Exception(message)

    private val options = mutableMapOf<String, MutableList<List<String>>>()

    @Throws(IOException::class)
    fun parseConfig(reader: Reader) {
        BufferedReader(reader).forEachLine { line ->
            val trimmed = line.trim()
            if (trimmed.isNotEmpty() && !trimmed.startsWith("#") && !trimmed.startsWith(";")) {
                val words = trimmed.split(Regex("\\s+"))
                options.getOrPut(words[0]) { mutableListOf() }.add(words.drop(1))
            }
        }
    }

    /**
     * Only the client, remote (with its port) and proto directives are read here, unlike the
     * library's parser, which turns many more directives, such as certificates and keys, into the
     * profile.
     */
    @Throws(ConfigParseError::class)
    fun convertProfile(): VpnProfile {
        if (!options.containsKey("client")) {
            throw ConfigParseError("Only client configs are supported")
        }
        val remote = options["remote"]?.firstOrNull()
        if (remote.isNullOrEmpty()) {
            throw ConfigParseError("No remote in config")
        }
        val profile = VpnProfile("converted Profile")
        profile.serverName = remote[0]
        val port = remote.getOrNull(1) ?: "1194"
        if ((port.toIntOrNull() ?: 0) !in 1..65535) {
            throw ConfigParseError("Invalid port: $port")
        }
        profile.serverPort = port
        val proto = options["proto"]?.firstOrNull()?.firstOrNull() ?: "udp"
        profile.useUdp = when (proto) {
            "udp" -> true
            "tcp", "tcp-client" -> false
            else -> throw ConfigParseError("Unsupported proto: $proto")
        }
        return profile
    }
}
