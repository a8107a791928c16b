/*
 * A coroutine exception handler that takes its context key from the caller, prints the trace,
 * picks a toast by error type and then calls the activity's login navigation.
 */
package com.lantano.vpnappandroid

import com.android.volley.VolleyError
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

// Handles exceptions thrown while the loading screen begins, then returns to the login screen.
class LoadingScreenBeginExceptionHandler(
    key: CoroutineContext.Key<*>,
    private val activity: BaseAppCompactActivity
) :
    AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        exception.printStackTrace()
        // A Volley error is reported as a server connection problem.
        if (exception is VolleyError) {
            activity.showToast(R.string.cannot_connect_server)
        } else {
            activity.showToast(R.string.error_retry_later)
        }
        activity.loginActivity()
    }
}
