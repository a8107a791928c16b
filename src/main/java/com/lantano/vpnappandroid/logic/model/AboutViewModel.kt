/*
 * Loads the user profile on a background thread as soon as the view model is created, and exposes
 * it with a loading flag through LiveData for the screen to observe.
 */
package com.lantano.vpnappandroid.logic.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class AboutViewModel : BaseViewModel() {

    // Data holders
    var profileData = MutableLiveData<JSONObject?>(null)

    // Initialized with true, set to false once loadData() has finished
    var isLoading = MutableLiveData<Boolean>(true)


    init {
        loadData()
    }

    fun loadData() {
        isLoading.postValue(true)
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // Fetch the profile
                val data = dataRepository?.fetchProfile()
                // postValue is used because this runs on an IO thread. If dataRepository is null,
                // profileData becomes null and loading still ends.
                profileData.postValue(data)
                isLoading.postValue(false)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
    }
}
