/*
 * Runs the plans fetch on the IO dispatcher; the fetch emits into the given scope, so this call
 * returns no value.
 */
package com.lantano.vpnappandroid

import androidx.lifecycle.LiveDataScope
import com.lantano.vpnappandroid.logic.model.Plan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadPlansLiveData(private val activity: BaseAppCompactActivity) {
    suspend operator fun invoke(liveDataScope: LiveDataScope<Result<Collection<Plan>>>) {
        withContext(Dispatchers.IO) {
            LoadPlansFetch(activity, liveDataScope)()
        }
    }
}
