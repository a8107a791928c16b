/*
 * Holds a login form's validation result: either field error codes with isDataValid false, or no
 * errors with a given validity flag.
 */
package com.lantano.vpnappandroid.logic.model

class LoginFormState {

    val usernameError: Int?
    val passwordError: Int?
    val isDataValid: Boolean

    constructor(usernameError: Int?, passwordError: Int?) {
        this.usernameError = usernameError
        this.passwordError = passwordError
        this.isDataValid = false
    }

    constructor(isDataValid: Boolean) {
        this.usernameError = null
        this.passwordError = null
        this.isDataValid = isDataValid
    }
}
