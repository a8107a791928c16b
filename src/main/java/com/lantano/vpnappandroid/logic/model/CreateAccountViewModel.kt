/*
 * Runs a sign-up form: signup checks the email, then the password, and only when both pass does it
 * call dataRepository's createAccount on the IO dispatcher and post the JSON reply to caResult.
 * Failed checks post a CreateAccountState holding string resource ids and set isLoading back to
 * false. isLoading also serves as a guard, so signup returns at once while it is true.
 */
package com.lantano.vpnappandroid.logic.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lantano.vpnappandroid.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.regex.Pattern

class CreateAccountViewModel : BaseViewModel() {
    private val _createAccountState = MutableLiveData<CreateAccountState>()
    var caResult = MutableLiveData<JSONObject?>(null)
    var isLoading = MutableLiveData(false)

    val result: LiveData<JSONObject?>
        get() = caResult

    val createAccountState: LiveData<CreateAccountState>
        get() = _createAccountState

    fun getIsLoading(): LiveData<Boolean> {
        return isLoading
    }

    fun signup(username: String, password: String, token: String) {
        if (isLoading.value==true)
        {
            return
        }

        // Clears both errors before checking, so earlier messages don't linger; it sets value
        // directly, so this must run on the main thread.
        _createAccountState.value = CreateAccountState(null, null)
        isLoading.postValue(true)

        // The && stops early, so when the email fails the password is not checked and only the
        // username error is shown.
        if (isEmailValid(username) && isPasswordValid(password)) {
            isLoading.postValue(true)
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    // When dataRepository is null, a null result is posted and loading still ends.
                    caResult.postValue(dataRepository?.createAccount(username, password,token))
                    isLoading.postValue(false)
                }
            }
        }
    }

    fun isEmailValid(email: String?): Boolean {
        val emailRegexPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}\$" //validate email ID
        val pattern = Pattern.compile(emailRegexPattern, Pattern.CASE_INSENSITIVE)
        val m = pattern.matcher(email)
        if (!m.matches()) {
            // Keeps the current passwordError so that posting this field's error does not erase
            // the other field's.
            _createAccountState.postValue(
                CreateAccountState(
                    usernameError = R.string.invalid_username,
                    passwordError = _createAccountState.value?.passwordError
                )
            )
        }
        if (!m.matches()) {
            isLoading.postValue(false)
        }
        return m.matches()
    }

    // Password must be longer than five characters after trimming
    private fun isPasswordValid(password: String?): Boolean {
        // Trimming removes spaces and control characters, so "  abc12 " becomes "abc12", which has
        // five characters and fails, while six characters pass.
        val value = password != null && password.trim { it <= ' ' }.length > 5
        if (!value) {
            _createAccountState.postValue(
                CreateAccountState(
                    usernameError = _createAccountState.value?.usernameError,
                    passwordError = R.string.invalid_password
                )
            )

        }
        if (!value) {
            isLoading.postValue(false)
        }
        return value;
    }

    override fun onCleared() {
        super.onCleared()
    }

    /**
     * Data validation state of the create account form.
     */
    class CreateAccountState(usernameError: Int?, passwordError: Int?) {
        var usernameError: Int? = null
        var passwordError: Int? = null

        /**
         * True only when both ids are null, as in the reset state signup sets.
         */
        val isDataValid: Boolean
            get() = usernameError == null && passwordError == null

        init {
            this.usernameError = usernameError
            this.passwordError = passwordError
        }
    }

}
