/*
 * Robolectric tests of About and CreateAccount, driving the real activities against
 * BackendStandIn. They check the intents, dialogs, toasts, stored session and backend records the
 * screens produce. Each test boots AppHost, stores a session with logIn, then opens About through
 * about(), which waits until its progress view is gone. Server effects are awaited with
 * AppHost.waitFor because the app answers asynchronously. Requested activities are read from
 * Robolectric's queue and only started for real where a test needs the screen, as CreateAccount
 * is.
 */
package com.lantano.vpnappandroid

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.material.textfield.TextInputLayout
import com.lantano.vpnappandroid.logic.LoadingActivity
import com.lantano.vpnappandroid.logic.StorageBox
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn
import com.codemybrainsout.ratingdialog.R as RatingR

/** Jobs 9, 10, 15 and 17: the account screen, create account, server user actions, validity check. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Getters, so each use reads the current application and builds a StorageBox over it, rather
     * than one captured before boot.
     */
    private val app get() = AppHost.app
    private val box get() = StorageBox(app)

    @Before
    fun setUp() = AppHost.boot()

    /**
     * Stores a logged-in session directly, skipping the Login screen; the email fills two of
     * saveLoginData's fields and the password is fixed.
     */
    private fun logIn(email: String, token: String, refresh: String) =
        box.saveLoginData(email, "pw", email, token, refresh)

    /** Starts About and waits for its profile to be shown. */
    private fun about(): About = AppHost.start<About>(About::class.java).also { a ->
        AppHost.waitFor("the profile") { a.findViewById<View>(R.id.progressabout).visibility == View.GONE }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Waits for the logout timer: session cleared and StartActivity opened. */
    private fun assertLoggedOut() {
        // The StartActivity request is awaited first, and only then the cleared loggedIn flag.
        assertEquals(StartActivity::class.java.name, AppHost.nextIntent().component!!.className)
        AppHost.waitFor("the session to be cleared") { !box.getBoolean("loggedIn", false) }
        // Reading with the default "token" shows the stored user_token was removed: any stored
        // value, even an empty one, would come back instead.
        assertEquals("token", box.getString("user_token", "token"))
    }

    @Test
    fun aboutShowsTheProfile() {
        logIn("alice@example.com", "tok-alice-0001", "ref-alice-0001")
        val about = about()
        assertEquals("PREMIUM YEARLY", about.text(R.id.planis))
        assertEquals("2099-12-31", about.text(R.id.expiresOn))
        assertEquals("alice@example.com", about.text(R.id.userinfo))
        // A profile with an email hides the create-account button; in openCreateAccount the empty
        // email shows it.
        assertFalse(about.shown(R.id.createAccountButton))
    }

    @Test
    fun aboutSharesContactsAndOpensChangePassword() {
        logIn("alice@example.com", "tok-alice-0001", "ref-alice-0001")
        val about = about()
        about.click(R.id.shareApp)
        // The chooser and view intents name no component, which AppHost.nextIntent would wait
        // past, so they are popped from the queue directly.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The actual send intent travels inside the chooser as EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.getString(R.string.vpn_share)))
        about.click(R.id.contactUs)
        val contact = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, contact.action)
        assertEquals(Uri.parse("https://app-vendor.example/contact"), contact.data)
        about.click(R.id.changePasswordBox)
        val change = AppHost.nextIntent()
        assertEquals(ChangePassword::class.java.name, change.component!!.className)
        assertEquals("about", change.getStringExtra("referrer"))
    }

    @Test
    fun lowRatingSendsTheFeedbackForm() {
        logIn("alice@example.com", "tok-alice-0001", "ref-alice-0001")
        about().click(R.id.feedbackBox)
        // The feedback box shows the library's RatingDialog, whose widgets are found by the
        // library's own ids, imported as RatingR.
        val dialog = ShadowDialog.getLatestDialog() as RatingDialog
        // Two stars is set directly so the dialog takes its low-rating path and offers the
        // feedback form.
        dialog.findViewById<RatingBar>(RatingR.id.dialog_rating_rating_bar)!!.rating = 2f
        dialog.findViewById<EditText>(RatingR.id.dialog_rating_feedback)!!.setText("Too slow at night")
        dialog.findViewById<View>(RatingR.id.dialog_rating_button_feedback_submit)!!.performClick()
        AppHost.waitFor("the feedback") { BackendStandIn.feedback == listOf("Too slow at night") }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Thank you for your feedback"))
    }

    @Test
    fun deleteAccountRemovesItAndLogsOut() {
        logIn("alice@example.com", "tok-alice-0001", "ref-alice-0001")
        about().click(R.id.deleteBox)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming with the positive button is what sends the deletion.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitFor("the account to be deleted") { BackendStandIn.users.none { it.id == "u1" } }
        AppHost.waitFor("the toast") { ShadowToast.showedToast(app.getString(R.string.account_deleted)) }
        assertLoggedOut()
        // The LOGGED_OUT action of a deleted account is answered take_action/login: a second logout.
        AppHost.nextIntent()
    }

    @Test
    fun logOutDisconnectsRecordsAndClearsTheSession() {
        logIn("alice@example.com", "tok-alice-0001", "ref-alice-0001")
        about().click(R.id.logoutBox)
        // The click asks OpenVPNService to disconnect; the request is queued by the click itself,
        // so no wait is needed.
        val disconnect = shadowOf(app).nextStartedService
        assertEquals(OpenVPNService::class.java.name, disconnect.component!!.className)
        assertEquals("de.blinkt.openvpn.DISCONNECT_VPN", disconnect.action)
        AppHost.waitFor("LOGGED_OUT") { BackendStandIn.actions.any { it.userId == "u1" && it.action == "LOGGED_OUT" } }
        // When LOGGED_OUT is first recorded the session is still stored; clearing comes later,
        // which is why assertLoggedOut waits for it.
        assertTrue(box.getBoolean("loggedIn", false))
        assertLoggedOut()
    }

    /**
     * Set by openCreateAccount so tests can check About's views and hand the result back for this
     * exact request.
     */
    private lateinit var about: About
    private lateinit var request: Intent

    /** Logs in the account a purchase created and opens CreateAccount from About's button. */
    private fun openCreateAccount(): CreateAccount {
        // The empty email makes About show createAccountButton and hide userinfo, as
        // createAccountFromTheLinkToken asserts.
        logIn("", "tok-buyer-0001", "ref-buyer-0001")
        about = about()
        about.click(R.id.createAccountButton)
        // The request is kept because its extras carry userCreationToken, and About needs it again
        // to receive the result.
        request = AppHost.nextIntent()
        return AppHost.start(request)
    }

    private fun CreateAccount.submit(email: String, password: String) {
        findViewById<EditText>(R.id.emailAddress).setText(email)
        findViewById<EditText>(R.id.password).setText(password)
        click(R.id.createAccountButton)
    }

    @Test
    fun createAccountFromTheLinkToken() {
        val screen = openCreateAccount()
        assertTrue(about.shown(R.id.createAccountButton))
        assertFalse(about.shown(R.id.userinfo))
        // create-u3-0001 is the creation token of user u3, the account this buyer session belongs
        // to, as the later lookups of u3 confirm.
        assertEquals("create-u3-0001", request.getStringExtra("userCreationToken"))
        screen.submit("carol@example.online", "carol-pass-1")
        // The screen finishes itself only once the server has accepted the account.
        AppHost.waitFor("the result") { screen.isFinishing }
        val u3 = BackendStandIn.users.first { it.id == "u3" }
        assertEquals("carol@example.online" to "carol-pass-1", u3.email to u3.password)
        // After creation the stored session token is one the server issued to u3.
        assertTrue(box.getString("user_token", "") in u3.tokens)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        val data = shadowOf(screen).resultIntent
        assertEquals("created", data.getStringExtra("status"))
        // The finished screen's result is handed to About by hand, paired with the original
        // request, as the system would deliver it.
        shadowOf(about).receiveResult(request, Activity.RESULT_OK, data)
        AppHost.waitFor("the reloaded profile") { about.text(R.id.userinfo) == "carol@example.online" }
        assertTrue(about.shown(R.id.userinfo))
        assertFalse(about.shown(R.id.createAccountButton))
    }

    @Test
    fun createAccountShowsFieldErrors() {
        val screen = openCreateAccount()
        val email = screen.findViewById<TextInputLayout>(R.id.emailAddressLayout)
        val password = screen.findViewById<TextInputLayout>(R.id.passwordLayout)
        // "carol@example" lacks a dotted ending, so only the email field shows an error.
        screen.submit("carol@example", "carol-pass-1")
        AppHost.waitFor("the email error") { email.error == app.getString(R.string.invalid_username) }
        assertNull(password.error)
        // "short" has five characters, not more than five, so the password field errors and the
        // email error clears.
        screen.submit("carol@example.com", "short")
        AppHost.waitFor("the password error") { password.error == app.getString(R.string.invalid_password) }
        assertNull(email.error)
        // Neither rejected submit reached the server as a creation, so u3 keeps its original
        // token.
        assertEquals("create-u3-0001", BackendStandIn.users.first { it.id == "u3" }.creationToken)
    }

    @Test
    fun createAccountToastsTheServersMessage() {
        val screen = openCreateAccount()
        screen.submit("alice@example.com", "carol-pass-1")
        // The server's own message is shown unchanged as the toast.
        AppHost.waitFor("the taken email") { ShadowToast.getTextOfLatestToast() == "This email is already registered" }
        // A refused submit keeps the screen open so the user can try again.
        assertFalse(screen.isFinishing)
        // The link token changes at the server (e.g. a new link was sent): the screen's token is unknown now.
        BackendStandIn.users.first { it.id == "u3" }.creationToken = "create-u3-0002"
        screen.submit("carol@example.com", "carol-pass-1")
        AppHost.waitFor("the unknown token") { ShadowToast.getTextOfLatestToast() == "This account link is not valid" }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun expiredSubscriptionActionRestoresThePurchase() {
        logIn("bob@example.com", "tok-bob-0001", "ref-bob-0001")
        // saveUserAction is called directly on About; the server's answer for bob sends the app to
        // LoadingActivity with the check-old-purchase task.
        about().saveUserAction("LOGGED_IN")
        val intent = AppHost.nextIntent()
        assertEquals(LoadingActivity::class.java.name, intent.component!!.className)
        assertEquals("check-old-purchase", intent.getStringExtra("task"))
    }

    @Test
    fun unknownSessionActionLogsOut() {
        logIn("alice@example.com", "tok-alice-0001", "ref-alice-0001")
        val about = about()
        BackendStandIn.users.first { it.id == "u1" }.apply { tokens.clear(); refreshTokens.clear() }
        about.saveUserAction("LOGGED_IN")
        AppHost.waitFor("the message") {
            ShadowToast.getTextOfLatestToast() == "Your session has expired, please log in again"
        }
        assertLoggedOut()
        // An action sent with an unknown session is not recorded.
        assertTrue(BackendStandIn.actions.isEmpty())
    }

    @Test
    fun refusedValidityLogsOut() {
        logIn("alice@example.com", "tok-alice-0001", "ref-alice-0001")
        // checkCancelStatus is called directly; the server refuses alice's validity here and the
        // app logs out with the server's message.
        about().checkCancelStatus()
        AppHost.waitFor("the toast") {
            ShadowToast.getTextOfLatestToast() == "Your subscription isnt active, Please renew"
        }
        assertLoggedOut()
    }
}
