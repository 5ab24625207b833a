package com.sydanor.app.lib.utils.facebookLogin

import com.facebook.FacebookException
import com.facebook.login.LoginResult

/**
 * The outcome of a Facebook sign-in started by FaceBookLoginManager.
 */
interface OnLoginFaceBookSuccessListener {
    fun OnSuccess(result: LoginResult?)

    fun onCancel()

    fun onError(e: FacebookException?)
}
