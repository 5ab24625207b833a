// Stand-in for the Facebook, Google and WeChat sign-in services (hosts, not libraries): it answers the sign-in screen
// that the served SDK starts as the service would after the person signs in, with the SDK's own result intent.
// Facebook: the FacebookActivity intent its LoginManager sends, holding the SDK's LoginClient.Request; the answer
// holds an AccessToken for the account and the permissions the request asked for. Google: the SignInHubActivity
// intent of play-services-auth, holding its SignInConfiguration; the answer holds the account and status that
// GoogleSignIn reads. The caller hands it back to the activity that started the sign-in through the normal
// activity-result path, where the SDK reads it. WeChat: its app answers by starting the app's WXEntryActivity
// through the SDK's message channel with the authorisation code, which the SDK's handleIntent checks and reads.
package com.sydanor.standin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.common.api.Status
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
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

    /** The service's answer to the sign-in [started] by play-services-auth: the Google account [userId] signed in. */
    @Suppress("DEPRECATION")
    fun googleAnswer(started: Intent, userId: String): Intent {
        val options = started.getBundleExtra("config")?.getParcelable<SignInConfiguration>("config")?.zba()
            ?: throw IllegalArgumentException("not a Google sign-in request: $started")
        // an id token only when the app asked for one (requestIdToken), for its own server's client id
        val idToken = options.serverClientId?.let { "$it.${UUID.randomUUID()}" }
        val account = GoogleSignInAccount.zaa(
            userId, idToken, "$userId@gmail.com", null, null, null, null,
            System.currentTimeMillis() / 1000 + 3600, userId, options.scopes.toSet()
        )
        return Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
    }

    /**
     * WeChat's answer to the app [appId]'s authorisation request: [code] granted. Sent as WeChat sends it, through
     * the SDK's message channel to the app's WXEntryActivity (started as an activity of [context]'s package).
     */
    fun wechatAnswer(context: Context, appId: String, code: String) {
        val resp = Bundle()
        SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; this.code = code }.toBundle(resp)
        // the key the SDK checks that a message comes from WeChat
        resp.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(context, MMessageActV2.Args().apply {
            targetPkgName = context.packageName
            content = "weixin://sendresp?appid=$appId"
            bundle = resp
        })
    }

    /** The extra the SDK reads its result from (its LoginFragment.RESULT_KEY, internal to the SDK). */
    private const val RESULT_KEY = "com.facebook.LoginFragment:Result"
}
