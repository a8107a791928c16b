/*
 * Builds an org.json JSONObject from key/value pairs and picks the handling for each value by its
 * runtime type. A nested builder is unwrapped to its JSONObject, an array becomes a JSONArray, and
 * a number goes through the typed overload. Any other value, including null, goes to put with
 * null, which in org.json removes the key. Every add writes into the single json object, and
 * toJson returns that object itself.
 */
package com.lantano.vpnappandroid.logic

import kotlin.Pair
import org.json.JSONArray
import org.json.JSONObject

class JsonBuilder {
    private var json: JSONObject = JSONObject();

    constructor() {
    }

    constructor(vararg pairs: Pair<String, Any?>) {
        add(*pairs)
    }

    fun add(vararg pairs: Pair<String, Any?>) {
        for(pair in pairs) {
            val k =  pair.first;
            when (val v = pair.second) {
                is Boolean -> json.put(k, v)
                is Number -> add(k, v)
                is String -> json.put(k, v)
                is JsonBuilder -> json.put(k, v.json)
                is Array<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    add(k, v as Array<Any?>)
                }
                is JSONObject -> json.put(k, v)
                is JSONArray -> json.put(k, v)
                else -> json.put(k, null)
            }
        }
    }

    /**
     * A nested builder is unwrapped to its JSONObject; every other element is put into the array
     * as it is.
     */
    fun <T> add(key: String, items: Array<T>): JsonBuilder {
        val arr = JSONArray();
        items.forEach {
            when (it) {
                is String, is Long, is Int, is Boolean -> arr.put(it)
                is JsonBuilder -> arr.put(it.json)
                else -> try {
                    arr.put(it)
                } catch (e: Exception) {}
            }
        }
        json.put(key, arr);
        return this;
    }

    /**
     * Returns the builder so calls can be chained.
     */
    fun add(key: String, value: Number): JsonBuilder {
        when (value) {
            is Int -> json.put(key, value)
            is Long -> json.put(key, value)
            is Float -> json.put(key, value)
            is Double -> json.put(key, value)
        }
        return this
    }

    override fun toString(): String {
        return json.toString()
    }

    fun toJson(): JSONObject {
        return json
    }
}
