/*
 * Validates a new password and its repeat, then sends the change request. Field errors go out as
 * string resource ids through changePasswordFormState. When both checks pass, the error-free state
 * is posted first, then the request runs and its JSON reply is published through getChangeResult.
 * The two entry points differ only in whether a code is passed on to dataRepository.
 */
package com.lantano.vpnappandroid.logic.model

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lantano.vpnappandroid.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChangePasswordViewModel : BaseViewModel() {

    private val changePasswordState = MutableLiveData<ChangePasswordState>()

    val changePasswordFormState: LiveData<ChangePasswordState>
        get() = changePasswordState

    private val changeResult = MutableLiveData<JSONObject>()

    fun getChangeResult(): LiveData<JSONObject> = changeResult

    /**
     * Checks run in order, so a too-short password is reported before a mismatch and at most one
     * error id is set. Only when both pass is the cleared state posted and the request started.
     */
    fun changePassword(password: String, passwordAgain: String, context: Context) {

        if (!isPasswordValid(password)) {
            changePasswordState.value =
                ChangePasswordState(
                    passwordError = R.string.invalid_password,
                    passwordAgainError = null
                )
        } else if (password != passwordAgain) {
            changePasswordState.value = ChangePasswordState(
                passwordError = null,
                passwordAgainError = R.string.password_doesnt_match
            )
        } else {

            // Both errors null makes isDataValid true, so observers see a valid form before the
            // reply arrives.
            changePasswordState.value =
                ChangePasswordState(
                    passwordError = null,
                    passwordAgainError = null
                )

            // The request runs on the IO dispatcher and its reply is posted with postValue,
            // because setting value is allowed only on the main thread. When dataRepository is
            // null, a null result is posted.
            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    val res = dataRepository?.changePassword(password, passwordAgain)
                    changeResult.postValue(res)
                }
            }
        }

    }

    fun changePasswordWithCode(password: String, passwordAgain: String, code: String, context: Context) {

        if (!isPasswordValid(password)) {
            changePasswordState.value =
                ChangePasswordState(
                    passwordError = R.string.invalid_password,
                    passwordAgainError = null
                )
        } else if (password != passwordAgain) {
            changePasswordState.value = ChangePasswordState(
                passwordError = null,
                passwordAgainError = R.string.password_doesnt_match
            )
        } else {

            changePasswordState.value =
                ChangePasswordState(
                    passwordError = null,
                    passwordAgainError = null
                )

            viewModelScope.launch {
                withContext(Dispatchers.IO) {
                    // Same flow as changePassword, but the code is passed first to the repository
                    // call.
                    val res = dataRepository?.changePassword(code, password, passwordAgain)
                    changeResult.postValue(res)
                }
            }
        }

    }

    /**
     * Trims before counting, so "  abcde  " trims to 5 characters and fails, while "abcdef"
     * passes; the untrimmed password is still what gets sent.
     */
    private fun isPasswordValid(password: String): Boolean {
        return password.trim().length > 5
    }

    /**
     * Null in either field means that field has no error.
     */
    class ChangePasswordState(
        var passwordError: Int?,
        var passwordAgainError: Int?
    ) {
        val isDataValid: Boolean
            get() =
                passwordError == null && passwordAgainError == null

    }

}
