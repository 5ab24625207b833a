/*
 * Keeps one IWXAPI that is used both to send the auth request and to parse WeChat's callback
 * intent. Whichever of longWx or handleIntent runs first creates and registers it through initWx,
 * unless initWx was called before.
 */
package app.sydanor.app.wxapi

import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.Utils
import com.sydanor.common.utils.Lg
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信登录：向微信 SDK 注册 appId，并发起授权请求。
 * 授权结果（code）由微信回调到 [WXEntryActivity]，再交给 LoginFragment.wxLoginByCode。
 */
object WxLogin {
    /** 微信开放平台 appId */
    const val APP_ID = "YOUR_WX_APP_ID"

    /**
     * Null until initWx runs. Each call to initWx replaces it, and later calls reuse the newest
     * one.
     */
    private var api: IWXAPI? = null

    /** 注册微信appId */
    fun initWx(context: Context): IWXAPI {
        val wxApi = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true)
        wxApi.registerApp(APP_ID)
        api = wxApi
        return wxApi
    }

    /** 发起微信授权登录 */
    fun longWx() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "wx_login"
        // With no api yet, it is built on the application context from Utils. sent is false when
        // the SDK does not send the request.
        val sent = (api ?: initWx(Utils.getApp())).sendReq(req)
        Lg.i("WxLogin", "sendReq SendAuth: $sent")
    }

    /** 把微信回调的 intent 交给 handler 解析 */
    fun handleIntent(context: Context, intent: Intent, handler: IWXAPIEventHandler): Boolean {
        // The context is only used when no api exists yet.
        return (api ?: initWx(context)).handleIntent(intent, handler)
    }
}
