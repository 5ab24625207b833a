/*
 * Starts screens and outside links from anywhere through the application context, so every Intent
 * it builds carries FLAG_ACTIVITY_NEW_TASK. Fragment screens are passed to a host activity through
 * its static setFragment before that activity is started, so the setter always runs first.
 * skipNoRepeat drops calls that come within 600 ms of the last one it accepted, and the login
 * paths go through it. With a reset, those paths first clear stored data, caches, network state
 * and queued background work, then open login with CLEAR_TASK so the existing back stack is
 * removed.
 */
package com.sydanor.app.lib.utils

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

import androidx.fragment.app.Fragment

import com.sydanor.app.AppParams
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.ui.base.BaseWebViewFragment
import com.sydanor.app.ui.base.BaseWebviewActivity
import com.sydanor.app.ui.page.JumpActivity
import com.sydanor.app.ui.page.verify.LoginFragment
import com.sydanor.common.utils.AppUtils
import com.sydanor.common.utils.BgHandler
import com.sydanor.net.api.NetApi

object SkipUtils {

    /**
     * Captured once, when the object is first used; only skipToSetting reads this field, and the
     * other methods read AppInit.context again on each call.
     */
    private val context = AppInit.context

    /**
     * Time in ms of the last skip accepted by skipNoRepeat; starting at 0 means the first call
     * always passes.
     */
    private var lastSkipTime = 0L

    fun restartApp(){
        val intent = AppUtils.getPackageManager().getLaunchIntentForPackage(AppUtils.getPackageName())
        // CLEAR_TOP together with NEW_TASK brings the launch activity to the front and removes the
        // activities above it.
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppInit.context.startActivity(intent)
    }

    fun skipToDeepLink(deepLink : String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppInit.context?.startActivity(intent)
    }

    /**
     * Locks on the SkipUtils object, so two callers cannot interleave setting the fragment and
     * starting the host activity.
     */
    @Synchronized
    fun skip(fragment : Fragment,flag:Int? = null) {

        CrashUtils.put("${System.currentTimeMillis()}->跳去界面skip",fragment.javaClass.name)
        JumpActivity.setFragment(fragment)
        val context = AppInit.context
        val intent = Intent(context, JumpActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The extra flag is added on top of NEW_TASK; for example, the login paths pass CLEAR_TASK
        // here.
        if(flag!=null)
            intent.addFlags(flag)
        context.startActivity(intent)
    }

    /**
     * 防止重复跳转
     */
    fun skipNoRepeat(fragment : Fragment,flag:Int? = null) {

        CrashUtils.put("${System.currentTimeMillis()}->跳去界面skipNoRepeat",fragment.javaClass.name)
        // Example: after a skip accepted at t=1000, a call at t=1400 is dropped (400 ≤ 600), and a
        // call at t=1700 passes; dropped calls do not move the window.
        if( System.currentTimeMillis()-lastSkipTime > 600 ){
            skip(fragment,flag)

            lastSkipTime = System.currentTimeMillis()
        }
    }

    fun skipToSetting(){
        context.startActivity(Intent(Settings.ACTION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    /**
     * 跳转h5
     */
    fun skipToWebview(url:String,title:String? = null, isBackInterceptEvent:Boolean = true,isShowRightImage:Boolean= false){

        CrashUtils.put("${System.currentTimeMillis()}->跳去界面skip",BaseWebViewFragment::class.java.name)
        // The web fragment is handed to the host before the start, in the same way as skip does
        // it.
        BaseWebviewActivity.setFragment(BaseWebViewFragment(url,title,isBackInterceptEvent,isShowRightImage = isShowRightImage))
        val context = AppInit.context
        val intent = Intent(context, BaseWebviewActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun skipToLogin(isResetData:Boolean = true){
        // The reset order is stored data, caches, network state, then every pending message on the
        // background handler; only this path also clears AppParams.citys.
        if(isResetData){
            Repository.clearAllMMKV()
            CacheUtil.clearAllCache()
            NetApi.clear()
            BgHandler.handler.removeCallbacksAndMessages(null)

            AppParams.citys = null
        }
        skipNoRepeat(LoginFragment(),Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    fun registerSkipToLogin(isResetData: Boolean = true,
                            imel:String,
                            pwd:String){
        if(isResetData){
            Repository.clearAllMMKV()
            CacheUtil.clearAllCache()
            NetApi.clear()
            BgHandler.handler.removeCallbacksAndMessages(null)
        }
        // Passes the entered credentials to the login screen and is subject to the same 600 ms
        // drop as skipToLogin.
        skipNoRepeat(LoginFragment(imel,pwd),Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    fun skipToDouyin(){
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // selects the path: installed opens the app deep link, and otherwise the web link
            // opens only when HttpConfig.amazonDeepLink2 is non-null.
            AppUtils.getPackageManager().getPackageInfo("com.ss.android.ugc.aweme", PackageManager.GET_GIDS)
            skipToDeepLink("snssdk1128://user/profile/100000000000")
        } catch (e: PackageManager.NameNotFoundException) {
            if(HttpConfig.amazonDeepLink2 != null){
                skipToDeepLink("https://douyin-profile.example/")
            }

        }
    }

    fun skipToTiktok(){
        try {
            AppUtils.getPackageManager().getPackageInfo("com.ss.android.ugc.aweme", PackageManager.GET_GIDS)
            skipToDeepLink("snssdk1128://user/profile/100000000000")
        } catch (e: PackageManager.NameNotFoundException) {
            if(HttpConfig.amazonDeepLink2 != null){
                skipToDeepLink("https://douyin-profile.example/")
            }
        }
    }

}
