/*
 * Lets a user request a password reset for an email address, then sends them to Login. Both the
 * keyboard's Done action and the reset button go through fpClicked, which is the only submit path.
 * The sent flag blocks a second submit while a request is in progress. An address that fails the
 * email pattern is rejected locally. A valid one is passed to the view model's forgetPassword,
 * whose LiveData reply either shows a toast and moves on, or shows the error and restores the
 * form. A layout listener hides the fpl block when the root view gets shorter and brings it back
 * when it grows.
 */
package com.lantano.vpnappandroid

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout
import com.lantano.vpnappandroid.logic.model.ForgetPasswordViewModel

class ForgotPassword : BaseAppCompactActivity() {

    var sent = false
    val vm: ForgetPasswordViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        // Acts only when the height actually changes; a shorter view hides fpl, makes the logo
        // opaque and sets a plain white app bar.
        findViewById<View>(R.id.forgotPasswordLayout).addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            val oldHeight = oldBottom - oldTop
            if (v.height != oldHeight) {
                if (v.height < oldHeight) {
                    findViewById<LinearLayout>(R.id.fpl).visibility = View.GONE
                    findViewById<ImageView>(R.id.logoIcon).alpha = 1.0f
                    findViewById<AppBarLayout>(R.id.appbar).setBackgroundColor(
                        ContextCompat.getColor(
                            this,
                            R.color.white
                        )
                    )
                } else {
                    // A taller view undoes this: it shows fpl, dims the logo to 0.2 alpha and
                    // restores the header drawable.
                    findViewById<LinearLayout>(R.id.fpl).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.logoIcon).alpha = 0.2f
                    findViewById<AppBarLayout>(R.id.appbar).background =
                        ContextCompat.getDrawable(this, R.drawable.main_header_selector)
                }
            }
        }
        findViewById<Button>(R.id.loginSignup).setOnClickListener {
            nextScreen()
        }
        findViewById<AutoCompleteTextView>(R.id.fpEmail).setOnEditorActionListener { v, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) {
                fpClicked(v)
            }
            // Returning false lets the default editor action still run after the submit.
            false
        }
        findViewById<Button>(R.id.fpButton).setOnClickListener { fpv ->
            fpClicked(
                fpv
            )
        }
    }

    fun fpClicked(fpv: View) {
        // Ignores repeat clicks or Done presses until the current attempt has ended.
        if (sent) return;
        cancelAutofill()
        fpv.hideKeyboard()
        sent = true
        findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.VISIBLE
        findViewById<ScrollView>(R.id.fp_form).visibility = View.GONE
        val username = findViewById<AutoCompleteTextView>(R.id.fpEmail).text.toString()
        // An address such as "name@" fails the pattern, so an error is shown, the form comes back
        // and sent is reset so the user can retry.
        if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
            findViewById<TextInputLayout>(R.id.email_layout).error =
                getString(R.string.invalid_username)
            findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
            findViewById<ScrollView>(R.id.fp_form).visibility = View.VISIBLE
            sent = false
        } else {
            // Each valid submit observes a new LiveData tied to this activity's lifecycle.
            vm.forgetPassword(username).observe(this) {
                // Any reply, success or failure, unlocks submitting again.
                sent = false
                // A null reply, or a type other than "success", is handled as a failure.
                if (it?.optString("type", "error") == "success") {
                    Toast.makeText(
                        this,
                        R.string.forgot_password_text,
                        Toast.LENGTH_LONG
                    ).show()
                    nextScreen()
                } else {
                    // The server message is shown, with R.string.error used when the message is
                    // absent.
                    Toast.makeText(
                        this,
                        it?.optString("message", getString(R.string.error)),
                        Toast.LENGTH_SHORT
                    ).show()
                    findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
                    findViewById<ScrollView>(R.id.fp_form).visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Finishing here means Back from Login does not return to this screen.
     */
    fun nextScreen() {
        val i = Intent(this, Login::class.java)
        startActivity(i)
        finish()
    }

    override fun logException(t: Throwable) {
    }

    override fun skipScreen() {
    }
}
