package com.lantano.vpnappandroid.logic

import android.content.Context
import android.util.Log

import com.android.volley.AuthFailureError
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError

class TokenRetryPolicy(ctx: Context) : RetryPolicy, IRefreshTokenReturn {
    /** The current timeout in milliseconds.  */
    var mCurrentTimeoutMs: Int

    /** The current retry count.  */
    var mCurrentRetryCount: Int

    /** The maximum number of attempts.  */
    var mMaxNumRetries = 3

    /** The backoff multiplier for the policy.  */
    var mBackoffMultiplier: Int
    var ctx: Context

    /**
     * Counts the attempt and refreshes the token on an authentication failure.
     * @param error The error of the last attempt.
     */
    override fun retry(error: VolleyError?) {
        // The count rises before the checks. With mMaxNumRetries 3, failures 1 to 3 retry and the
        // fourth throws: one attempt plus three retries.
        mCurrentRetryCount++
        if(error is AuthFailureError)
        {
            // A failed token refresh rethrows the auth error and ends the request. A successful
            // refresh still counts toward the attempt limit.
            if (!RefreshTokenTask(ctx).doTask()) {
                println("Throwing Error");
                throw error;
            }
        }

        if (!hasAttemptRemaining()) {
            println("Throwing Error");
            Log.v("TokenRetryPolicy", "No attempt remaining, ERROR");
            throw error!!;
        }
    }

    /**
     * Returns the current timeout.
     */
    override fun getCurrentTimeout(): Int {
        // Stays 20000 ms on every attempt; the backoff multiplier is never applied.
        return mCurrentTimeoutMs
    }

    /**
     * Returns the current retry count.
     */
    override fun getCurrentRetryCount(): Int {
        return mCurrentRetryCount
    }

    override fun onTokenRefreshComplete(token: String, refresh: String) {
        // Overwrites the keys saveLoginData writes, so later requests read the new tokens.
        StorageBox(ctx).putString("user_token", token)
        StorageBox(ctx).putString("refresh_token", refresh)
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected fun hasAttemptRemaining(): Boolean {
        return mCurrentRetryCount <= mMaxNumRetries
    }

    init {
        /** The request context.  */
        this.ctx = ctx;

        /** The current timeout in milliseconds.  */
        mCurrentTimeoutMs = 1000 * 20;

        /** The current retry count.  */
        mCurrentRetryCount = 0

        /** The backoff multiplier for the policy.  */
        mBackoffMultiplier = 1
    }
}
