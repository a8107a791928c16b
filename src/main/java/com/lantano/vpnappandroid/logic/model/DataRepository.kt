/*
 * Wraps the app's backend calls. Each suspend method builds a JsonBuilder body from its arguments
 * where needed, passes it to a DataFetcher.BackUrl request, and returns the parsed JSON or null.
 * Country and plan lists are cached in fields after their first request, guarded by the loaded and
 * planLoaded flags. selectedCountry matches the cached country list against the id that NavHandler
 * reports. getInstance keeps one shared instance in the companion object.
 */
package com.lantano.vpnappandroid.logic.model

import android.content.Context
import com.lantano.vpnappandroid.logic.DataFetcher
import com.lantano.vpnappandroid.logic.JsonBuilder
import com.lantano.vpnappandroid.logic.NavHandler
import org.json.JSONArray
import org.json.JSONObject

class DataRepository(
    val dataFetcher: DataFetcher,
    private val nh: NavHandler,
    private val context: Context
) {

    /**
     * Filled by allCountries; it stays null if the first request fails.
     */
    var countries: Collection<Country>? = null
    var countrySelected: Country? = null
    /**
     * Set true after the first countries request whether or not it succeeded; because the cache
     * check also needs countries to be non-null, a failed request is retried on the next call.
     */
    var loaded = false
    /**
     * Plan counterpart of loaded, with the same retry-after-null behaviour in allPlans.
     */
    var planLoaded = false

    companion object {
        var instance: DataRepository? = null
        /**
         * Creates the instance only on the first call with a non-null dataSource; later calls
         * ignore all arguments and return the stored instance, and calls with a null dataSource
         * before that return null.
         */
        fun getInstance(
            dataSource: DataFetcher?,
            nh: NavHandler,
            context: Context
        ): DataRepository? {
            if (instance == null && dataSource != null) {
                instance = DataRepository(dataSource, nh, context)
            }
            return instance
        }
    }

    suspend fun allCountries(): Collection<Country>? {
        if (countries != null && loaded) {
            return countries!!
        }
        val response = DataFetcher.BackUrl.BK_COUNTRIES.jsonArrayRequest(context)
        return if (response != null) {
            countries = Country.convertJsonToArray(response).values
            loaded = true
            countries
        } else {
            loaded = true
            null
        }
    }

    /**
     * Loads the country list, from the cache when present, then picks the entry whose id equals
     * nh.getSelectedCountry(); if nothing matches or the list is null, the previously selected
     * country is returned unchanged.
     */
    suspend fun selectedCountry(): Country? {
        val countries = allCountries()
        val uuid = nh.getSelectedCountry()
        if (countries != null) {
            // The loop does not stop at a match, so with duplicate ids the last match wins.
            for (country in countries) {
                if (country.id == uuid)
                    countrySelected = country
            }
        }
        return countrySelected
    }

    /**
     * Also hands the country to NavHandler, because selectedCountry matches against
     * nh.getSelectedCountry() rather than relying on this field alone.
     */
    fun selectCountry(c: Country) {
        countrySelected = c
        nh.selectCountry(c)
    }

    suspend fun fetchProfile(): JSONObject? {
        return DataFetcher.BackUrl.BK_ABOUT_PAGE.jsonObjectRequest(context)
    }

    var plans: Collection<Plan>? = null
    suspend fun allPlans(): Collection<Plan>? {
        if (plans != null && planLoaded) {
            return plans!!
        }
        val response =
            DataFetcher.BackUrl.BK_ANDROID_PLANS.jsonArrayRequest(context)
        return if (response != null) {
            plans = Plan.convertJsonToArray(response).values
            planLoaded = true
            plans
        } else {
            planLoaded = true
            null
        }
    }

    /**
     * Unlike allPlans, this always makes a request and returns the raw array, neither reading nor
     * updating the plans cache.
     */
    suspend fun fetchPlans(): JSONArray? {
        return DataFetcher.BackUrl.BK_ANDROID_PLANS.jsonArrayRequest(context)
    }

    /**
     * The only method that goes through the injected dataFetcher instance rather than the static
     * BackUrl requests.
     */
    suspend fun fetchConfig(id: String): String? {
        return dataFetcher.getCountryConfig(id)
    }

    suspend fun feedbackAndroid(feedbackText: String): JSONObject? {
        val postData = JsonBuilder("feedback" to feedbackText)
        return DataFetcher.BackUrl.BK_ANDROID_FEEDBACK.jsonObjectRequest(
            context,
            postData
        )
    }

    suspend fun fetchValidity(): JSONObject? {
        return DataFetcher.BackUrl.BK_CHECK_VALIDITY.jsonObjectRequest(context, null)
    }

    /**
     * loginAfterBuy is sent under the key needLogin, and an empty oldPurchaseToken is still
     * included in the body.
     */
    suspend fun verifyAndroid(
        purchaseToken: String,
        productId: String,
        loginAfterBuy: Boolean = false,
        oldPurchaseToken: String = ""
    ): JSONObject? {
        val postData = JsonBuilder(
            "purchaseToken" to purchaseToken,
            "productId" to productId,
            "needLogin" to loginAfterBuy,
            "oldPurchaseToken" to oldPurchaseToken
        )
        return DataFetcher.BackUrl.BK_VERIFY_PAYMENT.jsonObjectRequest(
            context,
            postData
        )
    }

    suspend fun handleReferrer(referral: String = ""): JSONObject? {
        val postData = JsonBuilder("referral" to referral)
        return DataFetcher.BackUrl.BK_REFERRAL_HANDLE.jsonObjectRequest(
            context,
            postData
        )
    }

    suspend fun changePassword(password: String, passwordAgain: String): JSONObject? {
        val postData = JsonBuilder(
            "password" to password,
            "confirmPassword" to passwordAgain
        )
        return DataFetcher.BackUrl.BK_CHANGE_PASSWORD_AUTH.jsonObjectRequest(
            context,
            postData
        )
    }

    suspend fun login(email: String, password: String): JSONObject? {
        val postData = JsonBuilder(
            "email" to email,
            "password" to password
        )
        return DataFetcher.BackUrl.BK_LOGIN.jsonObjectRequest(context, postData)
    }

    suspend fun saveUserAction(action: String, options: JSONObject?): JSONObject? {
        val postData = JsonBuilder(
            "action" to action,
            "options" to options
        )
        return DataFetcher.BackUrl.BK_SAVE_USER_ACTION.jsonObjectRequest(context, postData)
    }

    /**
     * Overload taking a code; it posts to BK_CHANGE_PASSWORD instead of the
     * BK_CHANGE_PASSWORD_AUTH endpoint used by the two-argument version.
     */
    suspend fun changePassword(
        code: String,
        password: String,
        passwordAgain: String
    ): JSONObject? {
        val builder = JsonBuilder(
            "code" to code,
            "password" to password,
            "confirmPassword" to passwordAgain
        )
        return DataFetcher.BackUrl.BK_CHANGE_PASSWORD.jsonObjectRequest(context, builder)
    }

    suspend fun forgotPassword(email: String): JSONObject? {
        val postData = JsonBuilder("email" to email)
        return DataFetcher.BackUrl.BK_FORGET_PASSWORD.jsonObjectRequest(context, postData)
    }

    suspend fun signup(
        username: String,
        password: String,
        sendEmail: Boolean
    ): JSONObject? {
        // The single password is sent as both password and confirmPassword, so the two fields
        // always carry the same value.
        val postData = JsonBuilder(
            "email" to username,
            "password" to password,
            "confirmPassword" to password,
            "send_email" to sendEmail
        )
        return DataFetcher.BackUrl.BK_SIGNUP.jsonObjectRequest(context, postData)
    }

    /**
     * Unlike signup, sends a token and no confirmPassword or send_email field.
     */
    suspend fun createAccount(username: String, password: String, token: String):JSONObject? {
        val postData = JsonBuilder(
            "email" to username,
            "password" to password,
            "token" to token
        )
        return DataFetcher.BackUrl.BK_CREATE_ACCOUNT.jsonObjectRequest(context, postData)
    }

}
