/*
 * Sends HTTP requests through Volley and hands the parsed result (a JSON object, a JSON array or a
 * string) to a caller's Listener. A caller builds a FetchOptions with the URL, method, forced and
 * retry flags, then passes it to fetchJson, fetchJsonArray or fetch. Each of these builds a Volley
 * request whose headers carry a ReferralInfo value and, unless noAuth is set, a bearer token read
 * from StorageBox. It then picks a retry policy and enqueues the request. One shared instance owns
 * two started queues that use the same disk cache and network.
 */
package com.lantano.vpnappandroid.logic

import android.content.Context
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import java.nio.charset.Charset
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ResourceFetcher(context: Context) {

    companion object {
        var fetcher: ResourceFetcher? = null

        /**
         * The first call creates the shared instance. Later calls keep its queues and only replace
         * the stored context, which header building and TokenRetryPolicy read from then on.
         */
        fun getInstance(context: Context): ResourceFetcher? {
            if (fetcher == null) {
                fetcher = ResourceFetcher(context)
            } else {
                fetcher!!.context = context
            }

            return fetcher
        }
    }

    var requestQueue: RequestQueue
    var arrayRequestQueue: RequestQueue
    var context: Context

    init {
        this.context = context
        // The cap is 5 * 1024 * 1024 = 5,242,880 bytes, kept under the app cache directory and
        // shared by both queues.
        val cache = DiskBasedCache(this.context.cacheDir, 5 * 1024 * 1024) // 5MB cap
        val network = BasicNetwork(HurlStack())
        // JSON array requests go to arrayRequestQueue and all other requests to requestQueue.
        requestQueue = RequestQueue(cache, network)
        // Volley dispatches queued requests only after start(), so both queues are started before
        // any fetch method can add to them.
        requestQueue.start()
        arrayRequestQueue = RequestQueue(cache, network)
        arrayRequestQueue.start()
    }

    /**
     * fetchJson can call onResponse and then onError for the same failed request, so
     * implementations must handle both calls.
     */
    interface Listener<T> {
        fun onResponse(response: T)
        fun onError(error: VolleyError)
    }

    class FetchOptions(url: String) {
        var forced: Boolean = false
        var method: String = "GET"
        var headers: MutableMap<String, String> = mutableMapOf()
        var url: String = url
        var authorized: Boolean = false

        constructor(url: String, authorized: Boolean) : this(url) {
            this.authorized = authorized
        }

        // When forced, a random query parameter is appended so the response is not served from cache
        fun getUrlForced(): String {
            var withUrl = this.url
            if (forced) {
                val forcedWith = UUID.randomUUID().toString()
                // With forced set, "/items" becomes "/items?&append=<uuid>" and "/items?a=1"
                // becomes "/items?a=1&append=<uuid>".
                if(!withUrl.contains("?")) {
                    withUrl += "?"
                }
                withUrl += "&append=$forcedWith"
            }
            return withUrl
        }

        /**
         * When false, the fetch methods set a 10-second timeout with no retries. For authorized
         * requests TokenRetryPolicy replaces that policy regardless of this flag.
         */
        var retry: Boolean = false

        fun withForced(forced: Boolean): FetchOptions {
            this.forced = forced
            return this
        }

        fun withMethod(method: String): FetchOptions {
            this.method = method
            return this
        }

        fun withUrl(url: String): FetchOptions {
            this.url = url
            return this
        }


        fun addHeader(key: String, value: String): FetchOptions {
            this.headers[key] = value
            return this
        }

        /**
         * Matching ignores case, and any other method such as "PUT" or "DELETE" is sent as GET.
         */
        fun getMethodCode(): Int {
            return if (method.equals("GET", ignoreCase = true)) {
                Request.Method.GET
            } else if (method.equals("post", ignoreCase = true)) {
                Request.Method.POST
            } else {
                Request.Method.GET
            }
        }
    }

    inner class FetchResponse(var response: String)

    /**
     * Requests added here always go to requestQueue, never to arrayRequestQueue.
     */
    fun addToQueue(request: Request<Any>) {
        requestQueue.add(request)
    }

    fun getQueue(): RequestQueue {
        return requestQueue
    }

    /**
     * jo is sent as the request body, and null sends none. Errors are turned into responses as
     * well, as described below.
     */
    fun fetchJson(fetchOptions: FetchOptions, listener: Listener<JSONObject>, jo: JSONObject? = null, noAuth: Boolean = false) {
        val request = object : JsonObjectRequest(
            fetchOptions.getMethodCode(),
            fetchOptions.getUrlForced(),
            jo,
            Response.Listener { listener.onResponse(it) },
            Response.ErrorListener {
                it.printStackTrace()

                // A failed request's body is parsed as JSON and delivered through onResponse, so
                // server error payloads arrive like normal responses. If there is no network
                // response or the body is not JSON, the exception is caught and
                // {"message":"Error","status":"exception"} is delivered instead. onError is then
                // called in both cases.
                try {
                    val json = JSONObject(String(it.networkResponse.data, Charset.defaultCharset()))
                    val tok = json.optString("code", "ne")
                    if (tok == "token_expired") {

                    }
                    listener.onResponse(JSONObject(String(it.networkResponse.data, Charset.defaultCharset())))
                } catch (e: Exception) {
                    e.printStackTrace()
                    val errorJson = JSONObject()
                    try {
                        errorJson.put("message", "Error")
                        errorJson.put("status", "exception")
                    } catch (ignored: Exception) {

                    }

                    listener.onResponse(errorJson)
                }

                listener.onError(it)
            }) {
            // Volley calls this when it sends the request, so the token read is the one stored at
            // that moment, not the one at enqueue time.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["ReferralInfo"] = StorageBox(this@ResourceFetcher.context).getString("referrer", "referrer")
                if (noAuth) {
                    return headers
                }

                headers["Authorization"] = "Bearer " + StorageBox(this@ResourceFetcher.context).getString("user_token", "token")
                return headers
            }
        };

        // The order matters. This policy (10000 ms timeout, 0 retries, backoff multiplier 1) only
        // survives for noAuth requests, because the next step overwrites it for authorized ones.
        if(!fetchOptions.retry) {
            request.retryPolicy = DefaultRetryPolicy(
                10000,
                0,
                1f
            )
        }
        if(!noAuth) {
            request.retryPolicy = TokenRetryPolicy(this.context)
        }
        requestQueue.add(request)
    }

    /**
     * Sends no body, passes errors straight to onError without parsing them, and uses the separate
     * arrayRequestQueue.
     */
    fun fetchJsonArray(fetchOptions: FetchOptions, listener: Listener<JSONArray>, noAuth: Boolean = false) {
        val request = object : JsonArrayRequest(
            fetchOptions.getMethodCode(),
            fetchOptions.getUrlForced(),
            null,
            Response.Listener { listener.onResponse(it) },
            Response.ErrorListener { listener.onError(it) }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["ReferralInfo"] = StorageBox(this@ResourceFetcher.context).getString("referrer", "referrer")
                if (noAuth) {
                    return headers
                }

                headers["Authorization"] = "Bearer " + StorageBox(this@ResourceFetcher.context).getString("user_token", "token")
                return headers
            }
        };

        // Same policy selection as fetchJson: TokenRetryPolicy wins whenever noAuth is false.
        if(!fetchOptions.retry) {
            request.retryPolicy = DefaultRetryPolicy(
                10000,
                0,
                1f
            )
        }
        if(!noAuth) {
            request.retryPolicy = TokenRetryPolicy(this.context)
        }
        arrayRequestQueue.add(request)
    }

    /**
     * The raw response body is delivered as a string. On failure onError runs first, then the
     * stack trace is printed.
     */
    fun fetch(fetchOptions: FetchOptions, listener: Listener<String>, noAuth: Boolean = false) {
        val request = object : StringRequest(
            fetchOptions.getMethodCode(),
            fetchOptions.getUrlForced(),
            Response.Listener { listener.onResponse(it) },
            Response.ErrorListener { listener.onError(it); it.printStackTrace() }) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["ReferralInfo"] = StorageBox(this@ResourceFetcher.context).getString("referrer", "referrer")
                if (noAuth) {
                    return headers
                }

                headers["Authorization"] = "Bearer " + StorageBox(this@ResourceFetcher.context).getString("user_token", "token")
                return headers
            }
        };

        if(!fetchOptions.retry) {
            request.retryPolicy = DefaultRetryPolicy(
                10000,
                0,
                1f
            )
        }
        // Authorized string requests also get TokenRetryPolicy, built from the context stored at
        // call time.
        if(!noAuth) {
            request.retryPolicy = TokenRetryPolicy(this.context)
        }
        requestQueue.add(request)
    }
}
