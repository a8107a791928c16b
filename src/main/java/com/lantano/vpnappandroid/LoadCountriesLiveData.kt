/*
 * Runs the activity's country loading on the IO dispatcher and passes it the LiveData scope, so
 * results are emitted from there.
 */
package com.lantano.vpnappandroid

import androidx.lifecycle.LiveDataScope
import com.lantano.vpnappandroid.logic.model.Country
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadCountriesLiveData(private val activity: BaseAppCompactActivity) {
    suspend operator fun invoke(
        scope: LiveDataScope<Result<Collection<Country>>>
    ) {
        withContext(Dispatchers.IO) {
            activity.loadCountries(scope)
        }
    }
}
