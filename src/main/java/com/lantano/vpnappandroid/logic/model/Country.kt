/*
 * Holds one country entry: display name, short code, ip, host name and id. It is built either from
 * a name and code or from a JSON object. convertJsonToArray turns a JSON array of such objects
 * into a map keyed by id that keeps array order. Only config can be set from outside.
 */
package com.lantano.vpnappandroid.logic.model

import java.io.Serializable
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Country : Serializable {
    var name: String? = null
        private set
    var ip: String? = null
        private set
    var code: String? = null
        private set
    var host: String? = null
        private set
    var id: String? = null
        private set
    var config: String? = null

    constructor(name: String?, code: String?) {
        this.name = name
        this.code = code
    }

    /**
     * Keys are read in order, and the first missing one stops the rest. With no "id", for example,
     * name, ip and code are set but id and host stay null.
     */
    constructor(jsonObject: JSONObject) {
        try {
            this.name = jsonObject.getString("CountryLong")
            this.ip = jsonObject.getString("ip")
            this.code = jsonObject.getString("CountryShort")
            this.id = jsonObject.getString("id")
            this.host = jsonObject.getString("host_name")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    companion object {
        fun convertJsonToArray(array: JSONArray): Map<String, Country> {
            val list = LinkedHashMap<String, Country>()
            for (i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)
                val country = Country(jsonObject)
                // A repeated id replaces the earlier entry but keeps its first position, and an
                // entry whose id stayed null throws here.
                list[country.id!!] = country
            }
            return list
        }
    }
}
