/*
 * Base class for the app's view models: it shares one data repository and common UI state, and
 * sends feedback off the main thread.
 */
package com.lantano.vpnappandroid.logic.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lantano.vpnappandroid.MyApplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class BaseViewModel : ViewModel() {
    /**
     * Read from the application's static field when each view model is created; if it is null,
     * repository calls are skipped.
     */
    var dataRepository: DataRepository? = MyApplication.dataRepository

    // Generic UI states
    val empty = MutableLiveData<Boolean>().apply { value = false }

    val dataLoading = MutableLiveData<Boolean>().apply { value = false }

    // Toast message
    val toastMessage = MutableLiveData<String>()

    /**
     * Runs on IO, ignores the result, and is cancelled if the view model is cleared first.
     */
    public fun sendFeedback(text: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                dataRepository?.feedbackAndroid(text)
            }
        }
    }
}
