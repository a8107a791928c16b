/*
 * Returns all plans from the shared repository, or null when it is unset.
 */
package com.lantano.vpnappandroid

internal class LoadingScreenAllPlans {
    suspend operator fun invoke() = MyApplication.dataRepository?.allPlans()
}
