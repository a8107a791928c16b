/*
 * Keeps the main screen's chosen country and a loading flag as LiveData. load() asks the
 * repository for the country on the IO dispatcher and posts both values.
 * getSelectedCountryConfig() then fetches that country's config, stores it on the country object
 * and emits it, so load() must have posted a country first.
 */
package com.lantano.vpnappandroid.logic.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivityViewModel : BaseViewModel() {

    var selectedCountry = MutableLiveData<Country?>(null)
    val selectedCountryData: LiveData<Country?>
        get() = selectedCountry

    var isLoading = MutableLiveData<Boolean>(true)

    fun load () {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                selectedCountry.postValue(dataRepository?.selectedCountry())
                isLoading.postValue(false)
            }
        }
    }

    fun getSelectedCountryConfig () : LiveData<String?> {
        return liveData {
            withContext(Dispatchers.IO) {
                // Throws if no country has been posted yet or the country has no id; the value is
                // read here from the IO thread.
                val config = dataRepository?.fetchConfig(selectedCountry.value!!.id!!)
                selectedCountry.value?.config = config
                emit(config)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
    }

}
