/*
 * Lets the user set a new password, either after arriving from the About screen or from a
 * password-reset link that carries a code. onCreate reads the launch intent to set referrer and
 * code, wires the toolbar, the cancel button and the two password fields, and on submit passes
 * both entered passwords to the view model. Two LiveData observers handle the outcome: the change
 * result either confirms and leaves through nextScreen or re-enables the button, and the form
 * state shows per-field errors. referrer decides both which view-model call is made and where
 * nextScreen goes.
 */
package com.lantano.vpnappandroid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.google.android.material.textfield.TextInputLayout
import com.lantano.vpnappandroid.logic.model.ChangePasswordViewModel
import org.json.JSONObject

class ChangePassword : BaseAppCompactActivity() {

    val vm: ChangePasswordViewModel by viewModels()

    /**
     * Empty unless set by the "referrer" extra or by a reset link with a code; "about" and
     * "forgetPassword" are the only values the code checks.
     */
    var referrer : String = ""
    /**
     * Reset code read from the link; it is sent only when referrer is "forgetPassword".
     */
    var code : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)


        if (intent.hasExtra("referrer")) {
            referrer = intent.getStringExtra("referrer")!!
        }

        // Paths are matched exactly, so "/forgetPassword?code=abc" sets code "abc" and replaces
        // any referrer extra with "forgetPassword", while the same path without a code leaves both
        // unchanged.
        val data: Uri? = intent?.data
        if (data?.path != null) {
            when (data.path) {
                "emailConfirmed" -> {
                    // Handle link click for email confirmation
                }
                "/login" -> {
                }
                "/forgetPassword" -> {
                    // Handle link click for password reset

                    // Fetch the unique identifier from the url link
                    code = data.getQueryParameter("code") ?: ""

                    if (code != "") referrer = "forgetPassword"
                }
            }
        }

        // Only callers from About get a tappable toolbar that returns there; for every other entry
        // the navigation icon is removed.
        if (referrer.equals("about")) {

            findViewById<Toolbar>(R.id.changePasswordToolbar).setOnClickListener {
                val intent: Intent = Intent(
                    applicationContext,
                    About::class.java
                )
                startActivity(intent)
                finish()
            }
        } else {

            findViewById<Toolbar>(R.id.changePasswordToolbar).navigationIcon = null

        }

        findViewById<Button>(R.id.cancelButton).setOnClickListener(View.OnClickListener {

            nextScreen()

        })

        // Editing either field clears the errors on both fields, so a stale validation message
        // disappears as soon as the user types.
        findViewById<EditText>(R.id.passwordNew).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int,count: Int, after: Int) {
                // ignore
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun afterTextChanged(s: Editable) {
                findViewById<TextInputLayout>(R.id.passwordNew_layout).error = null
                findViewById<TextInputLayout>(R.id.password_layout).error = null
            }
        })

        findViewById<EditText>(R.id.passwordAgain).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int,count: Int, after: Int) {
                // ignore
            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
            override fun afterTextChanged(s: Editable) {
                findViewById<TextInputLayout>(R.id.passwordNew_layout).error = null
                findViewById<TextInputLayout>(R.id.password_layout).error = null
            }
        })

        findViewById<Button>(R.id.changePasswordButton).setOnClickListener(View.OnClickListener {

           // The spinner is shown and the button disabled before the request so it cannot be sent
           // twice; the observers below restore them on failure.
           findViewById<ProgressBar>(R.id.changePasswordButtonProgress).visibility = View.VISIBLE
            findViewById<Button>(R.id.changePasswordButton).isEnabled = false

            // Reset-link entries use the code-based call; all other entries use changePassword.
            if (referrer == "forgetPassword") {

                vm.changePasswordWithCode(
                    findViewById<EditText>(R.id.passwordNew).text.toString(),
                    findViewById<EditText>(R.id.passwordAgain).text.toString(),
                    code,
                    this
                )

            } else {

                vm.changePassword(
                    findViewById<EditText>(R.id.passwordNew).text.toString(),
                    findViewById<EditText>(R.id.passwordAgain).text.toString(),
                    this
                )

            }



        })

        vm.getChangeResult().observe(this@ChangePassword, Observer {

            // Success is recognised only by this exact message text; the button stays disabled
            // because the screen is left.
            if (it.optString("message") == "Password Changed") {

                val appContext = applicationContext

                Toast.makeText(appContext, getString(R.string.change_password_success), Toast.LENGTH_SHORT).show()

                findViewById<ProgressBar>(R.id.changePasswordButtonProgress).visibility = View.GONE

                nextScreen()


            } else {

                // Shows the response's own message, or the generic error string when the response
                // has none, and re-enables the button so the user can retry.
                Toast.makeText(applicationContext, it.optString("message", getString(R.string.error_changing_password)), Toast.LENGTH_SHORT).show()

                findViewById<ProgressBar>(R.id.changePasswordButtonProgress).visibility = View.GONE
                findViewById<Button>(R.id.changePasswordButton).isEnabled = true

            }

        })

        vm.changePasswordFormState.observe(this@ChangePassword, Observer {
            // Null states are ignored; both errors are cleared first so only the current ones
            // show, and any error also resets the spinner and button.
            val formState = it ?: return@Observer

            // validate form input and on error show error in textbox
            findViewById<TextInputLayout>(R.id.passwordNew_layout).error = null
            findViewById<TextInputLayout>(R.id.password_layout).error = null
            if (formState.passwordError != null) {
                findViewById<TextInputLayout>(R.id.passwordNew_layout).error = getString(formState.passwordError!!)
                findViewById<ProgressBar>(R.id.changePasswordButtonProgress).visibility = View.GONE
                findViewById<Button>(R.id.changePasswordButton).isEnabled = true
            }
            if (formState.passwordAgainError != null) {
                findViewById<TextInputLayout>(R.id.password_layout).error = getString(formState.passwordAgainError!!)
                findViewById<ProgressBar>(R.id.changePasswordButtonProgress).visibility = View.GONE
                findViewById<Button>(R.id.changePasswordButton).isEnabled = true
            }
        })

    }

    /**
     * Shared by the cancel button and the success path: About callers go back to About, others go
     * to the main screen if logged in, otherwise to login.
     */
    private fun nextScreen() {

        if (referrer == "about") {

            startActivity(Intent(this, About::class.java))
            finish()
        } else {

            if (isLoggedIn()) {

                mainActivity()

            } else {

                loginActivity()

            }
        }
    }

    /**
     * Overridden with an empty body, so this screen does nothing here.
     */
    override fun skipScreen() {

    }

    /**
     * Overridden with an empty body, so throwables passed here are not recorded.
     */
    override fun logException(t: Throwable) {

    }

}
