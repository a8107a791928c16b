/*
 * Turns callback-based ResourceFetcher requests to the app's backend into suspend functions.
 * getCountryConfig fetches the raw config string for one id and either returns the body or throws
 * the Volley error. BackUrl lists the backend endpoints, each with a path, an HTTP method that
 * defaults to POST, and a noAuth flag. Its getUrl adds the device language to the address, and
 * jsonObjectRequest and jsonArrayRequest suspend until the fetcher calls their listener.
 */
package com.lantano.vpnappandroid.logic

import android.content.Context
import com.android.volley.VolleyError
import com.lantano.vpnappandroid.R
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class DataFetcher(private val ctx: Context) {

    interface OnComplete {
        fun complete(result: Any?);
        fun error(reason: Any?);
    }

    /**
     * A new ResourceFetcher is created for each call, and the coroutine stays suspended until one
     * of the two listener methods resumes it.
     */
    suspend fun getCountryConfig(id: String): String = suspendCoroutine { cont ->
        val f = ResourceFetcher(ctx);
        // For example, id "de" gives the api_location string followed by /api/config/de.
        val url = "${ctx.getString(R.string.api_location)}/api/config/$id";
        f.fetch(ResourceFetcher.FetchOptions(url).withMethod("GET"), object: ResourceFetcher.Listener<String> {
            override fun onError(error: VolleyError) {
                cont.resumeWithException(error);
            }

            override fun onResponse(response: String) {
                cont.resume(response)
            }
        });
    }



    /**
     * Entries that omit them use POST and noAuth false; the noAuth flag is handed to the fetcher
     * unchanged.
     */
    enum class BackUrl(val link: String, private val method: String = "POST", protected val noAuth: Boolean = false) {
        BK_LOGIN("/loginApi", noAuth=true),
        BK_CHANGE_PASSWORD("/changePasswordApi", noAuth=true),
        BK_SIGNUP("/signupApi", noAuth=true),
        BK_CREATE_ACCOUNT("/v2/api/createAccountFromLinkJwt", noAuth=true),
        BK_PROFILE_INFO("/api/profile/info", method = "GET"),
        BK_ABOUT_PAGE("/v2/api/profileInfo", method = "GET"),
        BK_SAVE_CONNECTION_USAGE("/v2/api/saveConnectionUsage"),
        BK_REFRESH_TOKEN_API("/refreshTokenApi"),
        BK_SAVE_USER_ACTION("/v2/api/saveUserAction"),
        BK_FORGET_PASSWORD("/forgetPasswordApi", noAuth=true),
        BK_REFERRAL_HANDLE("/v2/api/handleReferrer", noAuth=true),
        BK_DELETE_ACCOUNT("/v2/api/deleteAccount"),
        BK_COUNTRIES("/api/vpnlist", method="GET"),
        BK_ANDROID_PLANS("/v2/api/androidPlans", method="GET", noAuth = true),
        BK_ANDROID_FEEDBACK("/v2/api/feedbackAndroid", method = "POST", noAuth = false),
        /**
         * Given positionally, this means method GET and noAuth false.
         */
        BK_CHECK_VALIDITY("/v2/api/checkValidity", "GET", false),
        BK_VERIFY_PAYMENT("/v2/api/verifyAndroid", noAuth = true),
        BK_CHANGE_PASSWORD_AUTH("/changePasswordApiMobile");



        // Builds the endpoint URL with the device language as query parameter
        fun getUrl(cxt: Context): String {
            // Only the language part of the locale is used, so a default locale of fr_CA makes
            // BK_COUNTRIES resolve to the base followed by /api/vpnlist?l=fr.
            val l = Locale.getDefault().language;
            return "${cxt.getString(R.string.api_location)}$link?l=$l"
        }

        /**
         * The optional builder is turned into a JSONObject body and sent with this endpoint's
         * method and noAuth flag.
         */
        suspend fun jsonObjectRequest(ctx: Context, jo: JsonBuilder? = null): JSONObject {
            return suspendCoroutine { continuation ->
                ResourceFetcher(ctx)
                    .fetchJson(
                        ResourceFetcher.FetchOptions(getUrl(ctx))
                            .withMethod(method),
                        object: ResourceFetcher.Listener<JSONObject> {
                            override fun onResponse(response: JSONObject) {
                                continuation.resume(response);
                            }

                            // fetchJson has already resumed the coroutine through onResponse, with the
                            // error body or its fallback object, so nothing is left to do here
                            override fun onError(error: VolleyError) {

                            }
                        },
                        jo = jo?.toJson(),
                        noAuth = noAuth
                    )
            }
        }

        /**
         * A Volley error is rethrown at the suspension point, so callers have to catch it.
         */
        suspend fun jsonArrayRequest(ctx: Context, jo: JsonBuilder? = null): JSONArray {
            return suspendCoroutine { continuation ->
                ResourceFetcher(ctx)
                    .fetchJsonArray(
                        ResourceFetcher.FetchOptions(getUrl(ctx))
                            .withMethod(method),
                        object: ResourceFetcher.Listener<JSONArray> {
                            override fun onResponse(response: JSONArray) {
                                println("On Response got response ${link}")
                                continuation.resume(response);
                            }

                            override fun onError(error: VolleyError) {
                                println("On Response got error")
                                continuation.resumeWithException(error);
                            }
                        },
                        noAuth = noAuth
                    )
            }
        }
    }
}
