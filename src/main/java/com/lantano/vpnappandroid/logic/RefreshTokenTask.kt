/*
 * Exchanges the stored refresh token for a new pair of tokens through a network request. The
 * caller's thread is blocked until the request finishes on the IO dispatcher. On success both
 * tokens are stored and true is returned. Otherwise false is returned and storage is left as it
 * was.
 */
package com.lantano.vpnappandroid.logic

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONObject

class RefreshTokenTask(var ctx:Context) {
    fun doTask(): Boolean {
        val mStorageBox = StorageBox(ctx)
        // If no refresh token is stored, "" is sent.
        val refresh_token = mStorageBox.getString("refresh_token","")
        val jsonData: JSONObject? = runBlocking {
            withContext(Dispatchers.IO) {
                DataFetcher.BackUrl.BK_REFRESH_TOKEN_API.jsonObjectRequest(ctx, JsonBuilder("refresh_token" to refresh_token))
            }
        }
        println("jsonData status = " + jsonData?.optString("status","fail"))
        // A null response counts as failure. So does a missing status, through the "fail" default.
        if(jsonData!=null) {
            if (jsonData.optString("status","fail") == "success") {
                // getString throws JSONException if either key is missing. Both are read before
                // anything is written, so storage stays as it was.
                val token = jsonData.getString("token")
                val refresh_token = jsonData.getString("refresh_token")
                mStorageBox.putString("user_token", token)
                mStorageBox.putString("refresh_token", refresh_token)
                return true
            }
        }

        return false
    }
}
