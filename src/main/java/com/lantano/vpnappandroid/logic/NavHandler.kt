/*
 * Reads and writes navigation and login state through StorageBox: the onboarding and login flags,
 * saved credentials and tokens, and the selected country id. The country id falls back to
 * optimal_server when none was stored.
 */
package com.lantano.vpnappandroid.logic

import android.content.Context
import com.lantano.vpnappandroid.logic.model.Country

class NavHandler {
    var context: Context;
    var storageBox: StorageBox;
    constructor(context: Context) {
        this.context = context;
        this.storageBox = StorageBox(context);
    }

    companion object {
        /**
         * It lives in the companion object, so every instance shares it; isLoggedIn reads the
         * stored flag, not this field.
         */
        var loggedIn: Boolean = false;
    }

    fun haveCompletedOnboarding(): Boolean {
        return storageBox.getBoolean("onboardingDone", false);
    }

    fun isLoggedIn(): Boolean {
        return storageBox.getBoolean("loggedIn", false);
    }

    fun saveLoginData(email: String, password: String, username: String, token: String, refreshToken: String): Boolean {
        return storageBox.saveLoginData(email, password, username, token, refreshToken);
    }

    fun getSelectedCountry(): String {
        return storageBox.getString("country_selected", "optimal_server");
    }

    fun selectCountry(country: Country) {
        // Needs a non-null country id.
        storageBox.putString("country_selected", country.id!!)
    }

    fun logout() {
        storageBox.clearLoginData();
    }

    fun saveUserToken(token: String) {
        storageBox.putString("user_token", token);
    }

    fun redirectUser(context: Context) {
    }
}
