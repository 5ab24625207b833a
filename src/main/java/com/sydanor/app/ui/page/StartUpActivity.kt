/*
 * Startup screen that registers two launcher shortcuts and then routes the user based on the
 * stored token. With no token, it shows a clause dialog that cannot be dismissed; confirming runs
 * module init and domain setup, then opens login or Google auth. With a token, it initializes
 * modules, loads device models from cache and then the network, sets up domains and opens
 * MainActivity. AppParams.isAlreadInit is shared by both paths so initAppModule runs once per
 * process. initDnsDomain rewrites HttpConfig.DOHOME_DOMAIN and the NetApi tiny domain, first from
 * cache and later from background requests.
 */
package com.sydanor.app.ui.page

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import app.sydanor.app.wxapi.WxLogin
import com.sydanor.app.AppParams
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.Shortcut
import com.sydanor.app.lib.repository.getAllDeviceModelsV2InLocal
import com.sydanor.app.lib.repository.getConfigInLocal
import com.sydanor.app.lib.repository.getSuggessDnsInLocal
import com.sydanor.app.lib.repository.getToken
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.LanguageUtils
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToLogin
import com.sydanor.app.ui.base.BaseActivity
import com.sydanor.app.ui.page.alert.UserClauseDialog
import com.sydanor.app.ui.page.main.MainActivity
import com.sydanor.app.ui.page.thirdverify.google.AuthLoginFragment
import com.sydanor.common.init.CommonInitImpl
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.api.NetApi
import com.sydanor.net.init.NetInitImpl
import com.sydanor.tiny.init.TinyInitImpl
import com.gyf.immersionbar.ImmersionBar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import rxhttp.async
import rxhttp.retry

class StartUpActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Layout and status bar styling are applied only above Android 11 (R); on R and below no
        // content view is set here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            setContentView(R.layout.activity_start_up)

            ImmersionBar.with(this)
                .statusBarDarkFont(true)
                .init()
        }

        // Any shortcut setup failure is caught by tryCatch so startup still continues.
        tryCatch {
            setupShortcuts()
        }

        val token = getToken(repository)

        if (token.isNullOrBlank()) {
            //尝试获取隐私协议内容
            rxLifeScope.launch {
                // Fetched with up to 3 retries within the activity's lifecycle scope; the awaited
                // result is not used here.
                repository.getPrivacyAgreement().retry(3).await()
            }
            // The first lambda runs on agreement and the second on refusal; both finish the
            // activity, and back and outside taps are disabled, so the user must pick one.
            return UserClauseDialog(this, {
                // The flag is set before init so a second pass in the same process skips module
                // init.
                if (!AppParams.isAlreadInit) {
                    AppParams.isAlreadInit = true
                    initAppModule()
                }
                initDnsDomain()

                // Only "google" opens a screen; any other non-null jump_type opens nothing before
                // finish.
                val jumpType = intent.getStringExtra("jump_type")
                if (jumpType != null) {
                    if (jumpType == "google") {
                        skipToFragment(AuthLoginFragment())
                    }
                } else {
                    skipToLogin(false)
                }

                //注册微信appId
                WxLogin.initWx(this)
                finish()
            }, {
                finish()
            }).setBackPressEnable(false).setOutSideDismiss(false).showPopupWindow()
        } else {
            //已登录，初始化各模块
            if (!AppParams.isAlreadInit) {
                AppParams.isAlreadInit = true
                initAppModule()
            }
            rxLifeScope.launch {
                // The token is read again inside the coroutine; if it is blank, device models are
                // not loaded.
                var localToken = getToken(repository)
                if (localToken.isNullOrBlank()) {
                    return@launch
                }
                //初始化设备列表
                val deviceData = repository.getAllDeviceModelsV2InLocal()
                // Cached models make DeviceModelManage usable right away and are then replaced by
                // the network result; without a cache, the network fetch is the only source.
                if (deviceData != null) {
                    //先用本地缓存的设备型号初始化
                    DeviceModelManage.init(deviceData)
                    //然后再请求接口更新
                    DeviceModelManage.init(repository.getAllDeviceModelV2().async(this).await())
                } else {
                    DeviceModelManage.init(Repository.globalRepository.getAllDeviceModelV2().await())
                }

            }
            //init DNS
            initDnsDomain()
            // When this extra is true, the activity closes without routing anywhere.
            if (intent.getBooleanExtra("isRestoreAndClassLoaderIsNull", false)) {
                finish()
            } else
                skipToMain()

        }

    }

    /**
     * Only calls super, so the activity's intent is not replaced and later reads still see the
     * original launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }


    /**
     * 开始跳转之前请 必须 确保用户已同意协议 AppInit.userAlreadyAgreeClause已初始化
     */
    private fun skipToMain() {
        // The incoming intent is reused for MainActivity, so its extras (for example a shortcut's
        // key_v1 and msg) carry over; finish runs on every branch.
        val jumpType = intent.getStringExtra("jump_type")
        if (jumpType != null) {
            if (jumpType == "google") {
                skipToFragment(AuthLoginFragment())
            }
        } else {
            if (getToken(repository).isBlank()) {
                skipToLogin(true)
            } else {
                intent?.setClass(this, MainActivity::class.java)
                startActivity(intent)
            }
        }
        finish()

    }

    /**
     * The language is set first, then Common, Net, Tiny and App modules are initialized in that
     * order; callers guard this with isAlreadInit.
     */
    private fun initAppModule() {

        //一并来初始化AppParams.Language
        AppParams.language = LanguageUtils.getLanguage()
        CommonInitImpl.userAlreadyAgreeClause(application)
        NetInitImpl.userAlreadyAgreeClause(application)
        TinyInitImpl.userAlreadyAgreeClause(application)
        //App模块初始化
        AppInit.userAlreadyAgreeClause(application)
    }

    /**
     * 设置业务域名：先用本地缓存的 suggest，再异步从接口更新
     */
    fun initDnsDomain(callback: (host: String, channel: String) -> Unit = { host, channel -> }) {
        NetApi.setTinyDomain(domain = HttpConfig.DOHOME_DOMAIN.removePrefix("https://").removePrefix("http://"))

        // If suggest is null, the defaults stay in place and the callback is not called; only this
        // cached path invokes the callback, with channel "local".
        if (repository.getSuggessDnsInLocal() != null) {
            // 1.use the locally cached suggested domain to replace DOHOME_DOMAIN
            repository.getSuggessDnsInLocal()?.suggest?.let {
                //suggest 可能为空
                HttpConfig.DOHOME_DOMAIN = "https://$it"
                NetApi.setTinyDomain(domain = it)
                callback(it, "local")
            }
        }
        // Only the cached config goes into AppParams.config; the network configs below change just
        // the domains.
        repository.getConfigInLocal()?.let {
            AppParams.config = it
        }

        //从接口更新域名
        GlobalScope.launch {
            // Two GlobalScope requests run at the same time and outlive the activity; each
            // non-null suggest overwrites both domain settings, so whichever finishes last wins,
            // and on failure the current domain is kept.
            try {
                val config = Repository.globalRepository.getConfigByUs().retry(3).await()
                //suggest 需做空处理
                config.domain.suggest?.let {
                    HttpConfig.DOHOME_DOMAIN = "https://$it"
                    NetApi.setTinyDomain(domain = it)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
            GlobalScope.launch {
                try {
                    val config = Repository.globalRepository.getConfigByCn().retry(3).await()
                    //suggest 需做空处理
                    config.domain.suggest?.let {
                        HttpConfig.DOHOME_DOMAIN = "https://$it"
                        NetApi.setTinyDomain(domain = it)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
    }

    private fun setupShortcuts() {
        // Dynamic shortcuts need API 25 (N_MR1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Get the ShortcutManager object from the system service
            val shortcutManager: ShortcutManager = getSystemService(ShortcutManager::class.java)

            val list = ArrayList<Shortcut>()
            list.add(Shortcut(R.mipmap.icon_touch_scan, getString(R.string.app_text631)))
            list.add(Shortcut(R.mipmap.icon_touch_adddevice, getString(R.string.app_text630)))
            val shortcutShortInfoList = ArrayList<ShortcutInfo>()

            // This builds shortcut ids touch_1 and touch_2 with msg 1 for scan and 2 for add
            // device; setDynamicShortcuts replaces the previous set, so repeated launches do not
            // accumulate shortcuts.
            for (i in list.indices) {
                shortcutShortInfoList.add(
                    ShortcutInfo.Builder(this, "touch_${i + 1}")
                        .setShortLabel(list[i].name)
                        .setLongLabel(list[i].name)
                        .setIcon(
                            Icon.createWithResource(
                                this,
                                list[i].icon
                            )
                        )
                        .setIntent(
                            Intent(this, StartUpActivity::class.java).apply {
                                // Each shortcut reopens StartUpActivity with CLEAR_TOP, and
                                // skipToMain forwards these extras to MainActivity.
                                this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                addCategory(Intent.CATEGORY_LAUNCHER)
                                action = Intent.ACTION_VIEW
                                putExtra("key_v1", "LongPressData")
                                putExtra("msg", i + 1)
                            }
                        )
                        .build()
                )
            }

            shortcutManager.setDynamicShortcuts(shortcutShortInfoList)
        }
    }

}
