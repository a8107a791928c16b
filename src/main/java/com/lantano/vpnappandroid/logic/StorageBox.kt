/*
 * Wraps one private SharedPreferences file with chainable put, get and delete helpers, and adds
 * methods that write or clear the login keys as a group. Every instance opens the same file by
 * name, so writes made through one instance are seen by all others.
 */
package com.lantano.vpnappandroid.logic

import android.content.Context
import android.content.SharedPreferences

/**
 * Storage Helper Class
 */
class StorageBox(context: Context) {
    var sharedPreferences: SharedPreferences = context.getSharedPreferences("com.lantano.vpnappandroid.vpn_shared", Context.MODE_PRIVATE)
    var context: Context = context

    companion object {
        /**
         * Builds a new instance on each call instead of caching one; the instances still share the
         * underlying preferences.
         */
        fun getInstance(context: Context): StorageBox {
            return StorageBox(context)
        }
    }
    // A value of "-1" removes the key instead of storing it
    fun putString(key: String?, value: String): StorageBox {
        val editor = sharedPreferences.edit()
        if (value == "-1") {
            editor.remove(key)
        } else {
            editor.putString(key, value)
        }
        // apply() updates memory at once and writes to disk in the background; returning this lets
        // calls be chained.
        editor.apply()
        return this
    }

    fun delete(key: String?): StorageBox {
        val editor = sharedPreferences.edit()
        editor.remove(key)
        editor.apply()
        return this
    }

    fun putLong(key: String?, value: Long?): StorageBox {
        val editor = sharedPreferences.edit()
        // A null value throws NullPointerException here, before apply(), so nothing is written.
        editor.putLong(key, value!!)
        editor.apply()
        return this
    }

    fun putBoolean(key: String?, value: Boolean?): StorageBox {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value!!)
        editor.apply()
        return this
    }

    fun getString(key: String?, defaultValue: String?): String {
        // Throws NullPointerException when the key is absent and defaultValue is null.
        return sharedPreferences.getString(key, defaultValue)!!
    }

    fun getBoolean(key: String?, defaultValue: Boolean?): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue!!)
    }

    fun getLong(key: String?, defaultValue: Long?): Long {
        return sharedPreferences.getLong(key, defaultValue!!)
    }

    // Removes all stored login data
    fun clearLoginData() {
        // All ten removals go through one editor, so a single apply() commits them together.
        val editor = sharedPreferences.edit()

        editor.remove("loggedIn")
        editor.remove("username")
        editor.remove("user_token")
        editor.remove("rememberMe")
        editor.remove("email")
        editor.remove("password")
        editor.remove("remember_token")
        editor.remove("country_selected")
        editor.remove("refresh_token")
        editor.remove("login_medium")

        editor.apply()
    }

    /**
     * Save login data
     * @param medium Login method used, "android" by default
     */
    fun saveLoginData(
        email: String,
        password: String,
        username: String,
        token: String,
        refreshToken: String,
        medium: String = "android"
    ): Boolean {
        // Returns false only if building the edit throws; apply() reports no disk failure, so true
        // means the edits were queued.
        return try {
            val editor = sharedPreferences.edit()

            editor.putBoolean("loggedIn", true)
            // The same token is stored under both user_token and remember_token.
            editor.putString("username", username).putString("user_token", token)
            editor.putString("email", email)
            editor.putString("remember_token", token)
            editor.putString("refresh_token", refreshToken)
            editor.putString("login_medium",medium)

            editor.apply()
            true
        } catch (e: Exception) {
            false
        }
    }
}
