package com.sydanor.app.lib.utils.facebookLogin

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * Facebook sign-in through the SDK's LoginManager. The screen that starts it hands its
 * onActivityResult to setOnActivityResult, where the CallbackManager delivers the result to the
 * listener given to initFaceBook.
 */
class FaceBookLoginManager private constructor() {

    companion object {
        private val sInstance by lazy { FaceBookLoginManager() }

        @JvmStatic
        fun getInstance(): FaceBookLoginManager = sInstance
    }

    private var callbackManager: CallbackManager? = null
    private var activity: Activity? = null

    fun initFaceBook(activity: Activity?, l: OnLoginFaceBookSuccessListener) {
        this.activity = activity
        val manager = CallbackManager.Factory.create()
        callbackManager = manager
        LoginManager.getInstance().registerCallback(manager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) = l.OnSuccess(result)

            override fun onCancel() = l.onCancel()

            override fun onError(error: FacebookException) = l.onError(error)
        })
    }

    /**
     * Starts the sign-in from ctx when it is an activity, else from the activity given to
     * initFaceBook.
     */
    fun faceBookLogin(ctx: Context?) {
        val from = ctx as? Activity ?: activity ?: return
        LoginManager.getInstance().logInWithReadPermissions(from, listOf("public_profile"))
    }

    fun setOnActivityResult(req: Int, res: Int, data: Intent?) {
        callbackManager?.onActivityResult(req, res, data)
    }
}
