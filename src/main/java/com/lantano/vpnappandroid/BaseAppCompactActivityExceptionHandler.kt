/*
 * Sends every uncaught coroutine exception to the activity's logException, so coroutines that
 * carry this element report failures through the activity.
 */
package com.lantano.vpnappandroid

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * The element is stored under whatever key the caller passes in.
 */
class BaseAppCompactActivityExceptionHandler(key: CoroutineContext.Key<*>,val activity:BaseAppCompactActivity) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) = activity.logException(exception)
}
