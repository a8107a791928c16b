package com.lantano.vpnappandroid.logic

import android.util.Log
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A live event that delivers each set value to observers only once.
 */
class SingleLiveEvent<T> : MutableLiveData<T>() {
    /**
     * True from setValue until one wrapped observer consumes the value, so each value is delivered
     * once in total, not once per observer.
     */
    private val pending = AtomicBoolean(false)

    /**
     * With several observers only the first to run gets the value, because the flag is cleared by
     * that delivery.
     */
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if (hasActiveObservers()) {
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }

        // Wrap the observer so a value is forwarded only while it is pending
        super.observe(owner, Observer { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        })
    }

    override fun setValue(t: T?) {
        // The flag is set before dispatch so that the observers notified synchronously inside
        // super.setValue see it as pending.
        pending.set(true)
        super.setValue(t)
    }

    /**
     * Sets a null value, for cases where T is Void.
     */
    fun call() {
        value = null
    }

    companion object {
        private const val TAG = "SingleLiveEvent"
    }
}
