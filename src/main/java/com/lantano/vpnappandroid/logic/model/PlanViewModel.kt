/*
 * Loads every plan once on creation, on the IO dispatcher, and posts them with a loading flag.
 */
package com.lantano.vpnappandroid.logic.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlanViewModel() : BaseViewModel() {
    var planData = MutableLiveData<Collection<Plan?>?>(null)
    var isLoading = MutableLiveData<Boolean>(true)

    override fun onCleared() {
        super.onCleared()
    }

    init {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // If allPlans throws, the trace is printed and isLoading stays true.
                try {
                    System.out.println("Fetching Plans")
                    planData.postValue(dataRepository?.allPlans())
                    isLoading.postValue(false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
