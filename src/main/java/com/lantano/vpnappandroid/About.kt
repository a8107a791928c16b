/*
 * Shows the signed-in user's account screen and wires its actions: share, change password,
 * contact, log out, rate with feedback, delete account and create an account. Profile JSON arrives
 * through the observer on vm.profileData and is handed to populateJsonObject. That method fills
 * the plan, expiry and email views, stores userCreationToken and hides the progress bar shown in
 * onCreate. The create-account button passes that token to CreateAccount. When CreateAccount
 * reports the status "created", onActivityResult calls vm.loadData, so the same observer refreshes
 * the screen.
 */
package com.lantano.vpnappandroid

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.codemybrainsout.ratingdialog.RatingDialog
import com.lantano.vpnappandroid.logic.model.AboutViewModel
import org.json.JSONException
import org.json.JSONObject

class About : BaseAppCompactActivity() {

    /**
     * Scoped to this activity by viewModels(), so the same instance serves the observer, the
     * feedback submission and the reload after account creation.
     */
    val vm: AboutViewModel by viewModels()

    /**
     * Used when launching CreateAccount and checked again in onActivityResult, so both places must
     * keep the same value.
     */
    private var CREATE_ACCOUNT_REQUEST_CODE = 0
    /**
     * Stays null until populateJsonObject has parsed a profile, so a tap on the create-account
     * button before then sends a null extra.
     */
    var userCreationToken: String? = null

    override fun skipScreen() {
        if (!isLoggedIn()) {
            loginActivity()
        }
    }

    override fun logException(t: Throwable) {
        TODO("not implemented")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // finish() after starting MainActivity removes this screen from the back stack.
        findViewById<Toolbar>(R.id.aboutToolbar).setOnClickListener {
            val intent = Intent(applicationContext, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        findViewById<LinearLayout>(R.id.shareApp).setOnClickListener {
            try {
                val i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"
                i.putExtra(
                    Intent.EXTRA_SUBJECT,
                    "${resources.getString(R.string.app_name)}"
                )

                i.putExtra(
                    Intent.EXTRA_TEXT,
                    "\n${resources.getString(R.string.vpn_share)}, \n\n" + "https://share.example/d \n\n"
                )
                startActivity(Intent.createChooser(i, "choose one"))
            } catch (e: Exception) {
            }
        }
        findViewById<LinearLayout>(R.id.changePasswordBox).setOnClickListener {
            val intent = Intent(this, ChangePassword::class.java)
            intent.putExtra("referrer", "about")
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.contactUs).setOnClickListener {
            openContactUs()
        }
        (findViewById<LinearLayout>(R.id.logoutBox)).setOnClickListener {
            logOut()
        }
        // Stays visible until a profile parses without a JSONException, because the line that
        // hides it sits inside populateJsonObject's try block.
        findViewById<ProgressBar>(R.id.progressabout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.feedbackBox).setOnClickListener {
            RatingDialog.Builder(this)
                .threshold(4F)
                .onRatingBarFormSumbit {
                    // The text typed into the dialog's feedback form is forwarded unchanged to the
                    // view model before the thank-you toast appears.
                    vm.sendFeedback(it)
                    showToast(
                        "Thank you for your feedback, " +
                                "We will take it seriously, " +
                                "if you want to contact us with your issue please email us " +
                                "in support@support-desk.example", true
                    )
                }
                .build()
                .show()
        }
        // Runs on every new profileData value, including the one produced by vm.loadData after an
        // account is created; null values change nothing.
        vm.profileData.observe(this) { data ->
            data?.let {
                populateJsonObject(it)
            }
        }
        findViewById<LinearLayout>(R.id.deleteBox).setOnClickListener {
            deleteAccount()
        }
        findViewById<LinearLayout>(R.id.createAccountButton).setOnClickListener {
            val intent = Intent(applicationContext, CreateAccount::class.java)
            intent.putExtra("userCreationToken", userCreationToken)
            startActivityForResult(intent, CREATE_ACCOUNT_REQUEST_CODE)
        }
    }

    private fun deleteAccount() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Are you sure?")
        builder.setMessage(R.string.delete_lantano)
        // Declared before the builder's buttons so the neutral lambda can capture it; it is
        // assigned before show(), so it is set whenever that button can be tapped.
        var dialog: AlertDialog? = null
        // Deletion finishes asynchronously: its outcome is handled by the observer in
        // deleteAccountRequestCR, not here.
        builder.setPositiveButton(R.string.yes) { di, _ ->
            deleteAccountRequestCR()
            di.dismiss()
        }
        builder.setNeutralButton(R.string.cancel) { _, _ ->
            dialog?.dismiss()
        }
        dialog = builder.create()
        dialog.show()
    }

    /**
     * Reads plan, subscription and the optional token under "result", but reads "user" from the
     * top level; if plan or subscription is missing, the JSONException skips every later view
     * update.
     */
    private fun populateJsonObject(response: JSONObject) {
        try {
            val resultObj = response.getJSONObject("result")
            userCreationToken = if (resultObj.has("userCreationToken")) {
                resultObj.getString("userCreationToken")
            } else {
                null
            }
            val planobj = resultObj.getJSONObject("plan")
            val planSubscriptionobj = resultObj.getJSONObject("subscription")
            val userobj = response.optJSONObject("user")
            // If "user" is absent, userName is null and the email view ends up with null text in
            // the else branch below.
            val userName = userobj?.getString("email")

            // toUpperCase without an argument uses the device's default locale.
            findViewById<TextView>(R.id.planis).text =
                planobj.getString("name").toUpperCase()
            findViewById<TextView>(R.id.expiresOn).text =
                planSubscriptionobj.getString("expiryDate")

            println("userCreationToken = ${userCreationToken == null}")

            // A token means the account has not been created yet, so the button takes the place of
            // the email line; the two views are always toggled as a pair.
            if (userCreationToken != null) {
                findViewById<TextView>(R.id.userinfo).visibility = View.GONE
                findViewById<LinearLayout>(R.id.createAccountButton).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.userinfo).visibility = View.VISIBLE
                findViewById<TextView>(R.id.userinfo).text = userName
                findViewById<LinearLayout>(R.id.createAccountButton).visibility = View.GONE
            }
            findViewById<ProgressBar>(R.id.progressabout).visibility = View.GONE
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Expects user, plan and subscription at the top level; with no "plan" object, the plan view
     * shows "Free Member".
     */
    private fun populateJsonObject2(response: JSONObject) {
        try {
            println("response = $response")
            val useobj = response.getJSONObject("user")
            val userName = useobj.getString("email")
            val planobj = response.optJSONObject("plan")
            val planName = planobj?.getString("billingInfo") ?: "Free Member"
            val startdate = response.getJSONObject("subscription").optString("start")
            val nextdate = response.getJSONObject("subscription").optString("nextBilling")
            findViewById<TextView>(R.id.userinfo).text = userName
            findViewById<TextView>(R.id.planis).text = planName
            findViewById<ProgressBar>(R.id.progressabout).visibility = View.GONE
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    fun deleteAccountRequestCR() {
        findViewById<ProgressBar>(R.id.progressabout).visibility = View.VISIBLE
        // A new observer is attached on each call; on failure the progress bar is hidden again so
        // the screen becomes usable.
        deleteAccountCQ().observe(this@About, Observer {
            if (it) {
                Toast.makeText(
                    this@About, R.string.account_deleted, Toast.LENGTH_LONG
                ).show()
                logOut()
            } else {
                findViewById<ProgressBar>(R.id.progressabout).visibility = View.GONE
                Toast.makeText(
                    this@About, R.string.error, Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    /**
     * Reloads only when the request code matches, the result is RESULT_OK and the "status" extra
     * equals "created"; in any other case the current data stays on screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CREATE_ACCOUNT_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getStringExtra("status")
                if (result == "created") {
                    findViewById<ProgressBar>(R.id.progressabout).visibility = View.VISIBLE
                    vm.loadData()
                }
            }
        }
    }
}
