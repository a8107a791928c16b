/*
 * Lets a user create an account from an email, a password and a token that must arrive in the
 * launching intent. The button click sends all three to the view model's signup. Three LiveData
 * observers drive the screen. A successful result saves the returned token and hands RESULT_OK
 * back to the caller. Field errors go to the two input layouts, and the loading flag switches the
 * progress bar and the button text.
 */
package com.lantano.vpnappandroid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.activity.viewModels
import com.google.android.material.textfield.TextInputLayout
import com.lantano.vpnappandroid.logic.model.CreateAccountViewModel

class CreateAccount: BaseAppCompactActivity() {

    val vm : CreateAccountViewModel by viewModels()
    var userCreationToken = ""

    public override fun logException(t: Throwable) {
        TODO("not implemented")
    }

    public override fun skipScreen() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_account)

        // The !! throws if the activity is started without a "userCreationToken" extra, so every
        // caller must supply it.
        userCreationToken = intent.getStringExtra("userCreationToken")!!

        findViewById<Button>(R.id.cancelButton).setOnClickListener { finish() }

        vm.result.observe(this) {
            // A null result is ignored, so the screen waits for a real response.
            it
                ?: return@observe
            // A missing "error" flag counts as success, and only then is "jwt" read and saved.
            if (!it.optBoolean("error", false)) {
                val token = it.getString("jwt")
                this@CreateAccount.saveUserToken(token)
                val i = Intent()
                i.putExtra("status","created")
                // The caller gets status "created" in the result intent before this screen closes.
                setResult(Activity.RESULT_OK, i)
                finish()
            }
            else{
                val message = it.optString("message", "Error")
                showToast(message ?: "Error Occurred")
            }
        }

        // Both errors are cleared on every emission, so a null state or a corrected field leaves
        // no stale message.
        vm.createAccountState.observe(this) {
            // Reset Errors.
            findViewById<TextInputLayout>(R.id.emailAddressLayout).error = null
            findViewById<TextInputLayout>(R.id.passwordLayout).error = null

            it
                ?: return@observe

            // Errors are string resource ids, resolved here into text.
            if (it.usernameError != null) {
                findViewById<TextInputLayout>(R.id.emailAddressLayout).error = resources.getString(it.usernameError!!)
            }
            if (it.passwordError != null) {
                findViewById<TextInputLayout>(R.id.passwordLayout).error = resources.getString(it.passwordError!!)
            }
        }

        vm.isLoading.observe(this) {
            // Only an explicit true counts as loading; null or false restores the progress bar and
            // the "Create" label.
            if (it == true) {
                findViewById<ProgressBar>(R.id.createAccountProgressButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.createAccountButton).text =
                    resources.getText(R.string.please_wait)
            } else {
                findViewById<ProgressBar>(R.id.createAccountProgressButton).visibility = View.GONE
                findViewById<Button>(R.id.createAccountButton).text = "Create"
            }
        }

        // Field text is read at click time; all validation happens in the view model.
        findViewById<Button>(R.id.createAccountButton).setOnClickListener {
            vm.signup(
                findViewById<EditText>(R.id.emailAddress).text.toString(),
                findViewById<EditText>(R.id.password).text.toString(),
                userCreationToken
            )
        }
    }
}
