package com.sydanor.app.lib.utils.googleLogin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.sydanor.common.utils.Lg

/**
 * Google sign-in through play-services-auth: signing the last account out before a new sign-in,
 * and reading the account from the sign-in screen's result.
 */
object GoogleLoginManager {

    @JvmStatic
    fun GoogleSingOut(a: Activity?, clientId: String, l: OnGoogleSignOutListener) {
        val activity = a ?: return
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(clientId)
            .requestEmail()
            .build()
        GoogleSignIn.getClient(activity, gso).signOut().addOnCompleteListener(activity) {
            l.onSignOutSuccess()
        }
    }

    /**
     * Only a result for expectCode is read; the listener gets the id token and the account id.
     */
    @JvmStatic
    fun onActivityResult(reqCode: Int, data: Intent?, expectCode: Int, l: OnLoginSuccessListener) {
        if (reqCode != expectCode) return
        try {
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            l.onSuccessResult(account?.idToken, account?.id)
        } catch (e: ApiException) {
            Lg.e("google sign-in failed: ${e.statusCode}")
        }
    }
}
