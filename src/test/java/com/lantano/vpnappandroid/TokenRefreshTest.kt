/*
 * Tests that the country list request recovers from an expired token by refreshing it, and that a
 * failed refresh leaves the stored tokens untouched and shows an error toast.
 */
package com.lantano.vpnappandroid

import androidx.recyclerview.widget.RecyclerView
import com.lantano.vpnappandroid.logic.StorageBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class TokenRefreshTest {
    private val app get() = AppHost.app

    @Before
    fun setUp() = AppHost.boot()

    private fun countryRows(refreshToken: String): Int {
        // tok-expired is not among any user's tokens, so BackendStandIn answers the list request
        // with 401 token_expired and the app has to refresh.
        StorageBox(app).saveLoginData("alice@example.com", "alice-pass-1", "alice@example.com", "tok-expired", refreshToken)
        val screen = AppHost.start(ChooseCountry::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.countriesView)
        // Stops on either outcome: rows in the list, or a toast.
        AppHost.waitFor("the country list") { list.adapter!!.itemCount > 0 || ShadowToast.getTextOfLatestToast() != null }
        return list.adapter!!.itemCount
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheRequestRetried() {
        // BackendStandIn's refresh replaces the pair at the same index, so alice still holds
        // exactly one pair, and the app must have stored that new pair.
        assertEquals(BackendStandIn.servers.size, countryRows("ref-alice-0001"))
        val alice = BackendStandIn.users.first { it.id == "u1" }
        val storage = StorageBox(app)
        assertEquals(alice.tokens.single(), storage.getString("user_token", ""))
        assertEquals(alice.refreshTokens.single(), storage.getString("refresh_token", ""))
    }

    @Test
    fun aFailedRefreshHandsTheCallerTheErrorAndStoresNothing() {
        // An unknown refresh token gets status fail; the list stays empty and alice's seeded
        // refresh token is unchanged.
        assertEquals(0, countryRows("ref-unknown"))
        assertEquals(app.getString(R.string.error_getting_data), ShadowToast.getTextOfLatestToast())
        val storage = StorageBox(app)
        assertEquals("tok-expired", storage.getString("user_token", ""))
        assertEquals("ref-unknown", storage.getString("refresh_token", ""))
        assertTrue(BackendStandIn.users.first { it.id == "u1" }.refreshTokens == listOf("ref-alice-0001"))
    }
}
