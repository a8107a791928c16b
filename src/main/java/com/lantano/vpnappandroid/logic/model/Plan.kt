/*
 * Builds Serializable plans from JSON objects and turns a JSON array of them into a map keyed by
 * product.
 */
package com.lantano.vpnappandroid.logic.model

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Plan(jsonObject: JSONObject) : Serializable {
    var product: String? = null
        private set

    var title: String? = null
        private set

    var desc: String? = null
        private set

    var price: String? = null

    /**
     * A missing "product" makes getString throw, which is only printed, leaving product null;
     * title and desc fall back to null.
     */
    init {
        try {
            this.product = jsonObject.getString("product")
            this.title = jsonObject.optString("title", null)
            this.desc = jsonObject.optString("desc", null)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }


    companion object {
        @Throws(JSONException::class)
        fun convertJsonToArray(array: JSONArray): Map<String, Plan> {
            val arr: MutableMap<String, Plan> = LinkedHashMap()
            for (i in 0 until array.length()) {
                val jsonObject = array.getJSONObject(i)
                val plan = Plan(jsonObject)
                // A null product fails here. A repeated product keeps its first position in the
                // LinkedHashMap but takes the later plan.
                arr[plan.product!!] = plan
            }

            return arr
        }
    }

}
