/*
 * Requests the Android plans JSON array and emits either the converted plans as a success or a
 * failure into the given LiveData scope.
 */
package com.lantano.vpnappandroid

import androidx.lifecycle.LiveDataScope
import com.lantano.vpnappandroid.logic.DataFetcher
import com.lantano.vpnappandroid.logic.model.Plan

internal class LoadPlansFetch(
    private val activity: BaseAppCompactActivity,
    private val liveDataScope: LiveDataScope<Result<Collection<Plan>>>
) {
    suspend operator fun invoke() {
        try {
            DataFetcher.BackUrl.BK_ANDROID_PLANS.jsonArrayRequest(activity)?.let {
                liveDataScope.emit(Result.success(Plan.convertJsonToArray(it).values))
            } ?: kotlin.run {
                liveDataScope.emit(Result.failure(RuntimeException("NO_PLANS")))
            }
        } catch (e: Exception) {
            // Thrown exceptions are emitted as failures and do not propagate.
            liveDataScope.emit(Result.failure(e))
        }
    }
}
