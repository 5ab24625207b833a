package com.sydanor.app.lib.utils.googleLogin

/**
 * A Google sign-in result: the account's id token and its id.
 */
interface OnLoginSuccessListener {
    fun onSuccessResult(result: String?, id: String?)
}
