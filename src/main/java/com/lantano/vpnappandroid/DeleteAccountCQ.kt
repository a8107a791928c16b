/*
 * Calls the delete-account backend request on the IO dispatcher with the activity, then emits true
 * to the LiveData.
 */
package com.lantano.vpnappandroid

import androidx.lifecycle.LiveDataScope
import com.lantano.vpnappandroid.logic.DataFetcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun BaseAppCompactActivity.deleteAccountCQ(liveData: LiveDataScope<Boolean>)=
withContext(Dispatchers.IO)
{
    DataFetcher.BackUrl.BK_DELETE_ACCOUNT.jsonObjectRequest(this@deleteAccountCQ)
    // Runs whatever the request returns, and is skipped only if the request throws.
    liveData.emit(true)
}
