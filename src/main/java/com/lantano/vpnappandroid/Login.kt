/*
 * Drives a login screen: edits in the email and password fields are debounced and passed to the
 * view model, whose form state enables the sign-in button and sets field errors. The sign-in
 * button or the keyboard Done action sends the current field text to the view model. Its JSON
 * result is observed: on success the username, tokens and entered credentials go to loginUser;
 * otherwise a toast is shown and the form is restored. loadingViewNow and loadingViewGone swap the
 * form for a loading overlay, and a layout listener restyles the header as the layout height
 * changes.
 */
package com.lantano.vpnappandroid

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.autofill.AutofillManager
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputLayout
import com.lantano.vpnappandroid.logic.model.LoginViewModel
import java.util.Timer
import java.util.TimerTask
import org.json.JSONException

class Login : BaseAppCompactActivity() {
    /**
     * Filled from the inherited afm in onCreate, then handed to saveDataAutofill once a login
     * succeeds.
     */
    var am: AutofillManager? = null

    /**
     * Scoped to this activity by viewModels(), so it outlives configuration changes; both of its
     * observed streams are wired up in onCreate.
     */
    val vm: LoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.am = this.afm

        setContentView(R.layout.activity_login)

        val loginLayout = findViewById<View>(R.id.loginLayout)

        loginLayout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, l: Int, t: Int, r: Int, b: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                // Only a height change counts: a shrink (e.g. 1800 to 1100 px) is treated as the
                // keyboard opening, and growth as it closing. A width-only change leaves both
                // heights equal and does nothing.
                val oldHeight = oldBottom - oldTop
                if (v.height != oldHeight) { // keyboard was toggled
                    if (v.height < oldHeight) { // keyboard was opened
                        findViewById<LinearLayout>(R.id.fpl).visibility = View.GONE
                        findViewById<ImageView>(R.id.logoIcon).alpha = (1F)
                        findViewById<AppBarLayout>(R.id.appbar).setBackgroundColor(
                            ContextCompat.getColor(
                                this@Login,
                                R.color.white
                            )
                        )
                    } else {
                        findViewById<LinearLayout>(R.id.fpl).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.logoIcon).alpha = (.2F)
                        findViewById<AppBarLayout>(R.id.appbar).background =
                            ContextCompat.getDrawable(
                                this@Login,
                                R.drawable.main_header_selector
                            )
                    }
                }
            }
        })
        vm.loginFormState.observe(this, Observer { // State Observer
            // A null state is skipped, so no button or error update happens.
            val loginState = it ?: return@Observer

            // Errors are cleared first so that a field fixed since the last state loses its stale
            // message.
            findViewById<TextInputLayout>(R.id.email_layout).error = null
            findViewById<TextInputLayout>(R.id.password_layout).error = null

            // disable login button unless state is Valid
            findViewById<Button>(R.id.email_sign_in_button).isEnabled = loginState.isDataValid

            if (loginState.usernameError != null) {
                findViewById<TextInputLayout>(R.id.email_layout).error =
                    resources.getString(loginState.usernameError!!)
            }
            if (loginState.passwordError != null) {
                // The password error is shown only once something other than whitespace is typed,
                // so an empty password field stays quiet.
                if( !findViewById<EditText>(R.id.password).text.isBlank()) {
                    findViewById<TextInputLayout>(R.id.password_layout).error =
                        resources.getString(loginState.passwordError!!)
                }
            }
        })

        vm.loginResult.observe(this, Observer { loginResponse->

            try {

                // The defaults send a response without these keys to the generic error branch:
                // status becomes "failed" and code becomes "code".
                val status = loginResponse.optString("status", "failed")
                val code = loginResponse.optString("code", "code")

                // Check if the login was successful
                if (status == "login_success") {
                    Toast.makeText(applicationContext, getString(R.string.login_success), Toast.LENGTH_SHORT).show()

                    // getString throws JSONException if any of these keys is missing; the catch
                    // below then hides the loading overlay.
                    val username:String = loginResponse.getString("username")
                    val refreshToken:String = loginResponse.getString("refresh_token")
                    val token:String = loginResponse.getString("token")

                    saveDataAutofill(am, R.id.login_form)

                    // The credentials are read from the fields when the result arrives, not when
                    // the request was sent.
                    val email:String = findViewById<AutoCompleteTextView>(R.id.email).text.toString()
                    val password:String = findViewById<EditText>(R.id.password).text.toString()

                    loginUser(email, password, username, token, refreshToken)

                } else if (code == "exception") {
                    val toast = Toast.makeText(applicationContext, R.string.error, Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    loadingViewGone()
                } else {
                    // Show error message
                    val message = loginResponse.optString("message", getString(R.string.error))
                    val toast = Toast.makeText(applicationContext, message  , Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.CENTER, 0, 0)
                    toast.show()
                    loadingViewGone()
                }
            } catch (e: JSONException) {
                e.printStackTrace() // Handle the JSONException here
                loadingViewGone()
            }
        })

        val afterTextChangedListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // ignore
            }

            // Debounce state: each edit cancels the pending Timer and schedules a new one, so
            // validation runs only after 2000 ms without edits. For example, edits at 0, 500 and
            // 1200 ms give one validation at 3200 ms. A cancelled Timer cannot be reused, hence
            // the new instance.
            private var timer = Timer()
            private val DELAY: Long = 2000

            override fun afterTextChanged(s: Editable) {
                timer.cancel()
                timer = Timer()
                timer.schedule(
                    object : TimerTask() {
                        override fun run() {
                            // TimerTask runs on the Timer's background thread, so the fields are
                            // read and the view model is called on the UI thread.
                            this@Login.runOnUiThread(Runnable {
                                vm.loginDataChanged(
                                    findViewById<AutoCompleteTextView>(R.id.email).text.toString(),
                                    findViewById<EditText>(R.id.password).text.toString()
                                )
                            })
                        }
                    },
                    DELAY
                )
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // ignore
            }
        }

        // Both fields share one watcher and so one timer: an edit in either field resets the
        // delay, and each run validates both values.
        findViewById<AutoCompleteTextView>(R.id.email).addTextChangedListener(afterTextChangedListener)
        findViewById<EditText>(R.id.password).addTextChangedListener(afterTextChangedListener)

        findViewById<AutoCompleteTextView>(R.id.email)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(
                    v: TextView?,
                    actionId: Int,
                    event: KeyEvent?
                ): Boolean {
                    // Returning false keeps the keyboard's default handling of the action after
                    // moving focus.
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        findViewById<EditText>(R.id.password).requestFocus()
                    }
                    return false
                }
            })

        findViewById<EditText>(R.id.password)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(
                    v: TextView?,
                    actionId: Int,
                    event: KeyEvent?
                ): Boolean {
                    // This path calls login without hiding the keyboard or showing the loading
                    // overlay, unlike the button.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        login()
                    }
                    return false
                }
            })

        findViewById<Button>(R.id.email_sign_in_button).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The overlay is shown before the request, so that every failure branch of the
                    // result observer can take it down again.
                    v.hideKeyboard()
                    loadingViewNow()

                    login()
                }
            })

        findViewById<Button>(R.id.forgotPassword).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // finish removes this screen, so Back from ForgotPassword does not return
                    // here.
                    startActivity( Intent(this@Login, ForgotPassword::class.java) )
                    finish()
                }
            })

        findViewById<Button>(R.id.restorePurchase).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    loadingActivity("check-old-purchase")
                }
            })

        findViewById<Button>(R.id.createAccountButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                createAccountActivity()
            }
        })
    }

    /**
     * Sends whatever the fields hold at call time; the result comes back through the loginResult
     * observer.
     */
    fun login() {
        vm.login(
            findViewById<AutoCompleteTextView>(R.id.email).text.toString(),
            findViewById<EditText>(R.id.password).text.toString()
        )
    }

    override fun skipScreen() {
    }
    /**
     * The dialog's submit button sends the main screen's email, password and checkbox state to
     * vm.signup, then hides the dialog. The close button hides it and restores the form with
     * loadingViewGone.
     */
    private fun signupDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        val dialogView: View = layoutInflater.inflate(R.layout.signup_alert, null)

        dialogBuilder.setView(dialogView)
        val submitButton = dialogView.findViewById<Button>(R.id.signup)
        val closeButton = dialogView.findViewById<Button>(R.id.bt_close)
        val dialog = dialogBuilder.create()

        dialog.show()

        val checkBox = dialogView.findViewById<CheckBox>(R.id.checkBox)

        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                vm.signup(
                    this@Login.findViewById<AutoCompleteTextView>(R.id.email).text.toString(),
                    this@Login.findViewById<EditText>(R.id.password).text.toString(),
                    checkBox.isChecked
                )
                dialog.hide()
            }
        })
        closeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.hide()
                loadingViewGone()
            }
        })
    }

    /**
     * Setting alpha to 0 hides the form but keeps its space in the layout, so the overlay does not
     * cause the form to reflow.
     */
    private fun loadingViewNow() {
        val loadingLayout:LinearLayout = findViewById<LinearLayout>(R.id.loadingLayout)
        loadingLayout.visibility = View.VISIBLE
        val lflayout:LinearLayout = findViewById<LinearLayout>(R.id.lflayout)
        lflayout.alpha = 0f
        val appBar:AppBarLayout = findViewById<AppBarLayout>(R.id.appbar)
        appBar.visibility = View.GONE
    }

    /**
     * Undoes each step of loadingViewNow, so the two calls must stay in step.
     */
    private fun loadingViewGone() {
        val lflayout:LinearLayout = findViewById<LinearLayout>(R.id.lflayout)
        lflayout.alpha = 1f
        val appBar:AppBarLayout = findViewById<AppBarLayout>(R.id.appbar)
        appBar.visibility = View.VISIBLE
        val loadingLayout:LinearLayout = findViewById<LinearLayout>(R.id.loadingLayout)
        loadingLayout.visibility = View.GONE
    }

    /**
     * finish drops the login screen, so Back from MainActivity leaves the app instead of returning
     * here.
     */
    private fun nextScreen() {
        startActivity( Intent(getApplicationContext(), MainActivity::class.java) )
        finish()
    }

    override fun logException(t: Throwable) {
        TODO("not implemented")
    }
}
