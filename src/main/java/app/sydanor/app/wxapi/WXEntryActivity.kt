/*
 * Routes each intent the WeChat SDK delivers, at launch or on reuse, into WxLogin.handleIntent
 * with this activity as handler, so the SDK calls back onReq or onResp. Each callback, and any
 * intent the SDK does not handle, ends in finish().
 */
package app.sydanor.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.sydanor.app.ui.page.verify.LoginFragment
import com.sydanor.common.utils.Lg
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信回调页（包名与类名由微信 SDK 规定）：收到授权结果后，
 * 用 code 在 LoginFragment 里登录，然后关闭自己。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * An intent the SDK does not recognise closes the activity at once; otherwise the callback
     * closes it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!WxLogin.handleIntent(this, intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest delivery when the activity is reused instead of
        // recreated.
        setIntent(intent)
        if (!WxLogin.handleIntent(this, intent, this)) finish()
    }

    /**
     * Requests from WeChat are not acted on; the activity just closes.
     */
    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        Lg.i("WXEntryActivity", "onResp errCode=${resp?.errCode}")
        // Only a successful SendAuth response passes its code on. Other errCodes and response
        // types are only logged, and when LoginFragment.a is null the code goes nowhere.
        if (resp is SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            LoginFragment.a?.wxLoginByCode(resp.code)
        }
        finish()
    }
}
