// Stand-in for the Facebook sign-in service (a host, not a library): it answers the sign-in screen that the
// served Facebook SDK starts (the FacebookActivity intent its LoginManager sends, holding the SDK's
// LoginClient.Request) as the service would after the person signs in: the SDK's own result intent, an
// AccessToken for the account and the permissions the request asked for. The caller hands it back to the
// activity that started the sign-in through the normal activity-result path, where the SDK's
// CallbackManager reads it.
package com.sydanor.standin

import android.content.Intent
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import java.util.Date
import java.util.UUID

object SignInStandIn {

    /** The service's answer to the sign-in [started] by the Facebook SDK: [userId] signed in. */
    @Suppress("DEPRECATION")
    fun facebookAnswer(started: Intent, userId: String): Intent {
        val request = started.getBundleExtra(LoginFragment.REQUEST_KEY)
            ?.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)
            ?: throw IllegalArgumentException("not a Facebook sign-in request: $started")
        val now = System.currentTimeMillis()
        val token = AccessToken(
            UUID.randomUUID().toString().replace("-", ""), request.applicationId, userId,
            request.permissions, emptyList(), emptyList(), AccessTokenSource.FACEBOOK_APPLICATION_WEB,
            Date(now + 60L * 24 * 3600 * 1000), Date(now), null
        )
        return Intent().putExtra(RESULT_KEY, LoginClient.Result.createTokenResult(request, token))
    }

    /** The extra the SDK reads its result from (its LoginFragment.RESULT_KEY, internal to the SDK). */
    private const val RESULT_KEY = "com.facebook.LoginFragment:Result"
}
