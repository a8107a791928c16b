/*
 * Fetches the country list on the IO dispatcher and emits it as a Result. It gives success with
 * the converted values, or failure when the request returns null or throws.
 */
package com.lantano.vpnappandroid

import androidx.lifecycle.LiveDataScope
import com.lantano.vpnappandroid.logic.DataFetcher
import com.lantano.vpnappandroid.logic.model.Country
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BaseAppCompactActivity.loadCountries(liveData: LiveDataScope<Result<Collection<Country>>>)=
withContext(Dispatchers.IO)
{
    try{DataFetcher.BackUrl.BK_COUNTRIES.jsonArrayRequest(this@loadCountries)?.also {
        liveData.emit(Result.success(
            Country.convertJsonToArray(it).values
        ))
    }?:liveData.emit(kotlin.runCatching { throw RuntimeException("NO_COUNTRYS") }) }
    catch(e:Exception){liveData.emit(kotlin.runCatching { throw e })}
}
