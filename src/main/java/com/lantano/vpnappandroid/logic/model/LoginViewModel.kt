/*
 * Validates the login form into LoginFormState values and runs login or sign-up calls on the IO
 * dispatcher, posting each server reply to loginResult. loginDataChanged sets LiveData values
 * directly, so it must run on the main thread. The network methods post from a background thread
 * instead. With no data repository set, the posted reply is null.
 */
package com.lantano.vpnappandroid.logic.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lantano.vpnappandroid.R
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Checks the login form and sends login or sign-up requests; the server reply arrives through
 * loginResult.
 */
class LoginViewModel : BaseViewModel() {

    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState>
        get() = _loginForm

    private val _loginResult = MutableLiveData<JSONObject>()
    val loginResult: LiveData<JSONObject>
        get() = _loginResult

    fun login(email: String, password: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // postValue is used because this runs off the main thread; observers receive the
                // JSON later on the main thread.
                _loginResult.postValue(dataRepository?.login(email, password))
            }
        }
    }

    fun signup(email: String, password: String, sendEmail: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                _loginResult.postValue(dataRepository?.signup(email, password, sendEmail))
            }
        }
    }

    // The email is checked first, so a bad email reports only that error.
    fun loginDataChanged(email: String, password: String) {
        if (!isEmailValid(email)) {
            _loginForm.value = LoginFormState(usernameError = R.string.invalid_username, passwordError = null)
        } else if (!isPasswordValid(password)) {
            _loginForm.value = LoginFormState(usernameError = null, passwordError = R.string.invalid_password)
        } else {
            _loginForm.value = LoginFormState(isDataValid = true)
        }
    }

    private fun isEmailValid(email: String): Boolean {
        val emailRegexPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}\$"
        return Pattern.compile(emailRegexPattern, Pattern.CASE_INSENSITIVE).matcher(email).matches()
    }

    // Password must be longer than five characters after trimming
    private fun isPasswordValid(password: String): Boolean {
        // Example: "  abc  " trims to 3 characters and fails; "abcdef" has 6 and passes.
        return password.trim().length > 5
    }
}
