/*
 * Application entry point that initialises the Common, Net, Tiny and App modules in a fixed order,
 * both in attachBaseContext and in onCreate, and tears them down in the same order in onTerminate.
 * After the modules are set up, onCreate applies either the system language or the saved language.
 * It then registers a lifecycle callback that re-applies the saved locale to each newly created
 * activity. The companion's static block installs SmartRefreshLayout defaults. reLanguage keeps
 * the language code chosen at startup.
 */
package com.sydanor.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.text.TextUtils
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.utils.language.MultiLanguageUtil
import com.sydanor.app.lib.utils.language.SpUtil
import com.sydanor.app.ui.cview.OneRefreshHeader
import com.sydanor.app.ui.page.main.MainViewModel
import com.sydanor.common.init.CommonInitImpl
import com.sydanor.net.init.NetInitImpl
import com.sydanor.tiny.init.TinyInitImpl
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator
import com.scwang.smart.refresh.layout.listener.DefaultRefreshInitializer
import java.util.Locale

class  SydaNorApplication : Application(){

    var callbacks: ActivityLifecycleCallbacks = object :
        ActivityLifecycleCallbacks {
        // Acts only when both the saved language and the saved country are non-empty and the
        // activity's current setting differs from them. Only that activity is switched, through
        // changeAppLanguage with the saved pair.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            //系统设置中修改，回来语言未改变时
            var language = SpUtil.getString(applicationContext,"locale_language")
            var country = SpUtil.getString(applicationContext,"locale_country")
            if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
                if (!MultiLanguageUtil.isSameWithSetting(activity)) {
                    var locale = Locale(language, country)
                    MultiLanguageUtil.changeAppLanguage(activity, locale, true)
                }
            }
        }

        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(
            activity: Activity,
            outState: Bundle
        ) {
        }

        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object{

        /**
         * lateinit, so reading it before something assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var mainVM : MainViewModel

        /**
         * 刷新管理静态代码
         * */
        init {
            // Runs once when the class is initialised, which is before onCreate, so refresh
            // layouts created afterwards get these defaults.
            SmartRefreshLayout.setDefaultRefreshInitializer(object : DefaultRefreshInitializer {
                override fun initialize(context: Context, layout: RefreshLayout) {
                    //全局设置（优先级最低）
                }
            })

            // Any refresh layout that has no explicit header gets a new OneRefreshHeader.
            SmartRefreshLayout.setDefaultRefreshHeaderCreator(object : DefaultRefreshHeaderCreator {
                override fun createRefreshHeader(context: Context, layout: RefreshLayout): RefreshHeader {
                    return OneRefreshHeader(context)
                }
            })

        }

        var reLanguage :String=""
    }


    override fun onCreate() {
        super.onCreate()
        // Modules are initialised before the language is applied, and the lifecycle callback is
        // registered last, so activities created after startup get the locale check.
        initModule()
        changeLanguage()
        registerActivityLifecycleCallbacks(callbacks)

    }

    private fun initModule() {

        CommonInitImpl.onCreate(this)

        NetInitImpl.onCreate(this)

        TinyInitImpl.onCreate(this)
        AppInit.onCreate(this)
    }


    override fun attachBaseContext(base: Context) {

        // The base context is wrapped by MultiLanguageUtil before super, so the application
        // context carries the chosen locale. The module hooks then receive this Application in the
        // same order used in onCreate.
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(base))

        CommonInitImpl.attachBaseContext(this)
        NetInitImpl.attachBaseContext(this)
        TinyInitImpl.attachBaseContext(this)
        AppInit.attachBaseContext(this)
    }






    private fun deInitModule() {

        CommonInitImpl.onDestory(this)
        NetInitImpl.onDestory(this)
        TinyInitImpl.onDestory(this)
        AppInit.onDestory(this)

    }


    override fun onTerminate() {
        super.onTerminate()
        deInitModule()

    }

    /**
     * When "locale_follow" is "TRUE" (an exact, case-sensitive match), the system's first locale
     * is used. For example, fr-CA is in the list, so Locale("fr","CA") is applied. it-IT is not in
     * the list, so en-US is applied if the current setting differs, yet reLanguage still becomes
     * "it". Otherwise the saved language and country are used.
     */
    private fun changeLanguage(){
        var language = SpUtil.getString(applicationContext,"locale_language")
        var country = SpUtil.getString(applicationContext,"locale_country")
        var loca = SpUtil.getString("locale_follow")
        if(loca.equals("TRUE")){
            var locale: Locale
            // On API 24 and above the first entry of the LocaleList is read, which is the user's
            // top preference; older versions fall back to Locale.getDefault.
            locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                LocaleList.getDefault().get(0)
            } else {
                Locale.getDefault()
            }

            var yuList = mutableListOf<String>()
            yuList.add("zh")
            yuList.add("en")
            yuList.add("ja")
            yuList.add("de")
            yuList.add("es")
            yuList.add("fr")
            yuList.add("nl")
            yuList.add("pt")
            yuList.add("ru")
            yuList.add("uk")
            if(yuList.contains(locale.language)){
                MultiLanguageUtil.isSameWithSettingxitong(this)
                var locale1 = Locale(locale.language, locale.country)
                MultiLanguageUtil.changeAppLanguage(applicationContext, locale1, true)
                MultiLanguageUtil.isSameWithSettingxitong(this)
            }else{
                if (!MultiLanguageUtil.isSameWithSetting(this)) {
                    var locale2 = Locale("en", "US")
                    MultiLanguageUtil.changeAppLanguage(applicationContext, locale2, true)
                }
            }
            if(locale.language!=null){
                reLanguage = locale.language.toString()
            }
        }else{
            // Nothing is applied unless both saved values are non-empty, and in that case
            // reLanguage keeps its previous value ("" at startup).
            if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
                if (!MultiLanguageUtil.isSameWithSetting(this)) {
                    var locale = Locale(language, country)
                    MultiLanguageUtil.changeAppLanguage(applicationContext, locale, true)
                }
                if(language!=null){
                    reLanguage = language.toString()
                }
            }
        }
    }


}
