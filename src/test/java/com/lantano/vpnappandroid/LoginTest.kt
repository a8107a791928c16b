/*
 * Robolectric tests of the Login screen against BackendStandIn. They cover debounced form
 * validation, a successful sign-in, a refused one, submitting from the keyboard, and the screen's
 * other buttons. Each test boots AppHost and starts a fresh Login. type fills both fields, and the
 * form state is read back through the TextInputLayout errors and the sign-in button's enabled
 * flag.
 */
package com.lantano.vpnappandroid

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import androidx.lifecycle.MutableLiveData
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout
import com.lantano.vpnappandroid.logic.LoadingActivity
import com.lantano.vpnappandroid.logic.StorageBox
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = AppHost.app
    private lateinit var login: Login

    @Before
    fun setUp() {
        AppHost.boot()
        login = AppHost.start(Login::class.java)
    }

    private fun type(email: String, password: String) {
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
    }

    /**
     * Null when the layout shows no error.
     */
    private fun error(id: Int) = login.findViewById<TextInputLayout>(id).error?.toString()

    private fun signInButton() = login.findViewById<Button>(R.id.email_sign_in_button)

    /** The form state comes 2 s after the last edit. */
    private fun typeAndWaitForState(email: String, password: String) {
        type(email, password)
        // Requiring over 2 s since typing keeps a state left from the previous input from ending
        // the wait early.
        val before = System.currentTimeMillis()
        AppHost.waitFor("the debounced form state") {
            System.currentTimeMillis() - before > 2000 && (signInButton().isEnabled || error(R.id.email_layout) != null
                || error(R.id.password_layout) != null)
        }
    }

    @Test
    fun formIsValidatedAfterTheDebounce() {
        // The password is empty too, but the email is checked first, so only its error shows.
        typeAndWaitForState("not-an-email", "")
        assertEquals(app.getString(R.string.invalid_username), error(R.id.email_layout))
        assertFalse(signInButton().isEnabled)
        // "abc" has 3 characters after trimming, fewer than the 6 needed.
        typeAndWaitForState("alice@example.com", "abc")
        assertNull(error(R.id.email_layout))
        assertEquals(app.getString(R.string.invalid_password), error(R.id.password_layout))
        assertFalse(signInButton().isEnabled)
        // The .travel ending shows that a top-level part longer than two letters passes.
        typeAndWaitForState("alice@example.travel", "alice-pass-1")
        assertNull(error(R.id.email_layout))
        assertNull(error(R.id.password_layout))
        assertTrue(signInButton().isEnabled)
    }

    @Test
    fun signingInStoresTheSessionAndOpensTheNextScreen() {
        type("alice@example.com", "alice-pass-1")
        signInButton().performClick()
        assertEquals(MainActivity::class.java.name, AppHost.nextIntent().component!!.className)
        assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast())
        val storage = StorageBox(app)
        assertTrue(storage.getBoolean("loggedIn", false))
        assertEquals("alice@example.com", storage.getString("username", ""))
        // The password typed into the form is not kept in storage.
        assertFalse(storage.sharedPreferences.contains("password"))
        val alice = BackendStandIn.users.first { it.email == "alice@example.com" }
        assertTrue(storage.getString("user_token", "") in alice.tokens)
        assertTrue(storage.getString("refresh_token", "") in alice.refreshTokens)
        // LOGGED_IN reaches the backend after the next screen is requested, so it is awaited.
        AppHost.waitFor("LOGGED_IN at the backend") { BackendStandIn.actions.any { it.action == "LOGGED_IN" && it.userId == alice.id } }
    }

    @Test
    fun aWrongPasswordToastsTheMessageAndRestoresTheForm() {
        type("alice@example.com", "wrong-password")
        signInButton().performClick()
        // The loading layout appears right on the click, before any reply.
        assertEquals(View.VISIBLE, login.findViewById<LinearLayout>(R.id.loadingLayout).visibility)
        AppHost.waitFor("the login answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, login.findViewById<LinearLayout>(R.id.loadingLayout).visibility)
        // Full opacity shows the form was restored after loading.
        assertEquals(1f, login.findViewById<LinearLayout>(R.id.lflayout).alpha)
        assertEquals(View.VISIBLE, login.findViewById<AppBarLayout>(R.id.appbar).visibility)
        assertFalse(StorageBox(app).getBoolean("loggedIn", false))

        // An answer with code "exception" toasts the generic error and restores the form too.
        signInButton().performClick()
        (login.vm.loginResult as MutableLiveData).value = JSONObject().put("code", "exception")
        // Setting loginResult directly on the main thread delivers it to the screen at once, so
        // the toast can be read without waiting.
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, login.findViewById<LinearLayout>(R.id.loadingLayout).visibility)
    }

    @Test
    fun doneOnThePasswordSubmits() {
        type("alice@example.com", "alice-pass-1")
        // IME_ACTION_DONE on the password field submits like the button.
        login.findViewById<EditText>(R.id.password).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(MainActivity::class.java.name, AppHost.nextIntent().component!!.className)
        assertTrue(StorageBox(app).getBoolean("loggedIn", false))
    }

    @Test
    fun theButtonsOpenTheirScreens() {
        login.findViewById<Button>(R.id.forgotPassword).performClick()
        assertEquals(ForgotPassword::class.java.name, AppHost.nextIntent().component!!.className)
        login.findViewById<Button>(R.id.restorePurchase).performClick()
        AppHost.nextIntent().let {
            // Restore purchase opens LoadingActivity with the check-old-purchase task.
            assertEquals(LoadingActivity::class.java.name, it.component!!.className)
            assertEquals("check-old-purchase", it.getStringExtra("task"))
        }
        login.findViewById<Button>(R.id.createAccountButton).performClick()
        // For the create-account button only the task extra is checked.
        assertEquals("signup-loading", AppHost.nextIntent().getStringExtra("task"))
    }
}
