/*
 * Callback that receives a new access token and refresh token.
 */
package com.lantano.vpnappandroid.logic

interface IRefreshTokenReturn {
    fun onTokenRefreshComplete(token: String, refresh: String);
}
