/*
 * Robolectric tests for the forgot-password and change-password screens. They drive each screen
 * through its views and check the toast, the field errors, the next activity and the accounts held
 * in BackendStandIn. The forgot-password helper types an email and clicks, and the change-password
 * helper fills both fields and clicks; each returns the screen so the test can inspect it
 * afterwards. A reset code made by the forgot-password flow is read from BackendStandIn.resetCodes
 * and sent back through a view intent, which joins the two flows.
 */
package com.lantano.vpnappandroid

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.lifecycle.MutableLiveData
import com.google.android.material.textfield.TextInputLayout
import com.lantano.vpnappandroid.logic.StorageBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    /**
     * This is a getter, not a stored value, so each use reads AppHost.app as it stands after the
     * boot in setUp.
     */
    private val app get() = AppHost.app

    @Before
    fun setUp() = AppHost.boot()

    /**
     * Reads the live account object with id u1, so password changes made through the app show up
     * here; first throws if no such user is loaded.
     */
    private fun alice() = BackendStandIn.users.first { it.id == "u1" }

    /**
     * Waits until any toast exists, then returns the newest one's text; it cannot tell a new toast
     * from one shown earlier in the same test.
     */
    private fun waitForToast(): String {
        AppHost.waitFor("a toast") { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    private fun forgotPassword(email: String): ForgotPassword {
        val screen = AppHost.start(ForgotPassword::class.java)
        screen.findViewById<EditText>(R.id.fpEmail).setText(email)
        screen.findViewById<Button>(R.id.fpButton).performClick()
        return screen
    }

    /**
     * True once the screen is back on its form, with the form visible and the loading layout gone,
     * so a refused request has not left it stuck loading.
     */
    private fun formShown(screen: ForgotPassword) =
        screen.findViewById<ScrollView>(R.id.fp_form).visibility == View.VISIBLE &&
            screen.findViewById<LinearLayout>(R.id.loadingLayout).visibility == View.GONE

    @Test
    fun forgotPasswordSendsAResetCodeForAKnownEmail() {
        forgotPassword("alice@example.com")
        // A known email ends at Login with the screen's own success text and exactly one reset
        // code, which maps to that email.
        assertEquals(Login::class.java.name, AppHost.nextIntent().component!!.className)
        assertEquals(app.getString(R.string.forgot_password_text), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("alice@example.com"), BackendStandIn.resetCodes.values.toList())
    }

    @Test
    fun forgotPasswordRejectsBadAndUnknownEmails() {
        // This email fails the screen's own format check, so the error sits on the email field;
        // the empty resetCodes check at the end covers both emails.
        val malformed = forgotPassword("not-an-email")
        assertEquals(app.getString(R.string.invalid_username),
            malformed.findViewById<TextInputLayout>(R.id.email_layout).error.toString())
        assertTrue(formShown(malformed))
        val unknown = forgotPassword("nobody@example.com")
        // For an unknown email, BackendStandIn replies with type error and this message, which the
        // screen shows as a toast unchanged.
        assertEquals("No account with this email", waitForToast())
        assertTrue(formShown(unknown))
        assertTrue(BackendStandIn.resetCodes.isEmpty())
    }

    private fun changePassword(intent: Intent, password: String, again: String): ChangePassword {
        val screen = AppHost.start<ChangePassword>(intent)
        screen.findViewById<EditText>(R.id.passwordNew).setText(password)
        screen.findViewById<EditText>(R.id.passwordAgain).setText(again)
        screen.findViewById<Button>(R.id.changePasswordButton).performClick()
        return screen
    }

    /**
     * The referrer extra marks the screen as opened from About; the test expects a successful
     * change to lead back to About.
     */
    private fun fromAbout() = Intent(app, ChangePassword::class.java).putExtra("referrer", "about")

    /**
     * A view intent whose URI carries the reset code as its code query parameter, aimed at
     * ChangePassword with no referrer extra; after a success the test expects Login.
     */
    private fun fromLink(code: String) = Intent(Intent.ACTION_VIEW,
        Uri.parse("https://app-vendor.example/forgetPassword?code=$code"), app, ChangePassword::class.java)

    @Test
    fun changePasswordFromAboutChecksTheFormAndChangesThePassword() {
        // The saved token must be one of alice's tokens, because BackendStandIn picks the user for
        // /changePasswordApiMobile by the bearer token.
        StorageBox(app).saveLoginData("alice@example.com", "alice-pass-1", "alice@example.com", "tok-alice-0001", "ref-alice-0001")
        // The spaces make it seven characters, yet the test expects the screen to call it too
        // short.
        val short = changePassword(fromAbout(), " abcde ", " abcde ")
        assertEquals(app.getString(R.string.invalid_password),
            short.findViewById<TextInputLayout>(R.id.passwordNew_layout).error.toString())
        val mismatch = changePassword(fromAbout(), "new-pass-1", "new-pass-2")
        assertEquals(app.getString(R.string.password_doesnt_match),
            mismatch.findViewById<TextInputLayout>(R.id.password_layout).error.toString())
        // The mismatch is caught before any request is sent, so the button stays usable.
        assertTrue(mismatch.findViewById<Button>(R.id.changePasswordButton).isEnabled)
        changePassword(fromAbout(), "new-pass-1", "new-pass-1")
        assertEquals(About::class.java.name, AppHost.nextIntent().component!!.className)
        assertEquals(app.getString(R.string.change_password_success), ShadowToast.getTextOfLatestToast())
        assertEquals("new-pass-1", alice().password)
    }

    @Test
    fun theResetLinkChangesThePasswordWithItsCode() {
        forgotPassword("alice@example.com")
        // Takes the Login intent left by the forgot-password step, so the next call returns the
        // intent that follows the change.
        AppHost.nextIntent()
        // single() fails unless the step above made exactly one code.
        val code = BackendStandIn.resetCodes.keys.single()
        changePassword(fromLink(code), "new-pass-1", "new-pass-1")
        assertEquals(Login::class.java.name, AppHost.nextIntent().component!!.className)
        assertEquals("new-pass-1", alice().password)
    }

    @Test
    fun aWrongResetCodeToastsTheMessageAndReenablesTheButton() {
        // BackendStandIn finds no account for an unknown code and replies with only a message,
        // which the screen shows as a toast; the button comes back on and the seeded password
        // stays.
        val screen = changePassword(fromLink("wrong-code"), "new-pass-1", "new-pass-1")
        assertEquals("This reset link is not valid or was already used", waitForToast())
        assertTrue(screen.findViewById<Button>(R.id.changePasswordButton).isEnabled)
        assertEquals("alice-pass-1", alice().password)
        // A reply without a message shows the screen's own error text.
        (screen.vm.getChangeResult() as MutableLiveData).value = JSONObject().put("status", "error")
        assertEquals(app.getString(R.string.error_changing_password), ShadowToast.getTextOfLatestToast())
    }
}
