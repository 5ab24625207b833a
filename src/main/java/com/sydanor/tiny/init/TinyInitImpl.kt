package com.sydanor.tiny.init

import android.app.Application
import com.alipay.mobile.framework.quinoxless.QuinoxlessFramework
import com.alipay.mobile.framework.quinoxless.QuinoxlessPrivacyUtil
import com.alipay.mobile.nebula.provider.H5AppCenterPresetProvider
import com.alipay.mobile.nebula.provider.MPH5OnKeyDownProvider
import com.alipay.mobile.nebula.provider.TinyOptionMenuViewProvider
import com.alipay.mobile.nebula.util.H5Utils
import com.sydanor.common.init.BaseInit
import com.sydanor.common.utils.BgHandler
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.tryCatch
import com.sydanor.tiny.mpaas.MpaasJSApiPlugin
import com.sydanor.tiny.mpaas.api.MpaasApi
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.view.menu.TinyOptionMenuView
import com.sydanor.tiny.mpaas.view.nav.H5BackProvider
import com.mpaas.mas.adapter.api.MPLogger
import com.mpaas.nebula.adapter.api.MPNebula
import com.mpaas.nebula.adapter.api.MPNebulaOfflineInfo
import com.mpaas.nebula.adapter.api.MpaasNebulaUpdateCallback
import com.mpaas.tinyappcommonres.TinyAppCenterPresetProvider

object TinyInitImpl: BaseInit() {

    override fun onCreate(app: Application) {
        super.onCreate(app)
        if (!QuinoxlessFramework.initSuccess()){
            tryCatch {
                QuinoxlessFramework.init()
            }
        }

    }

    override fun onDestory(app: Application) {
        super.onDestory(app)
    }

    override fun userAlreadyAgreeClause(app: Application) {
        super.userAlreadyAgreeClause(app)
        //用户协议同意广播
        QuinoxlessPrivacyUtil.sendPrivacyAgreedBroadcast(app)

        //判断用户是否同意了用户协议
        QuinoxlessPrivacyUtil.isUserAgreed(app)
        //设置用户已同意用户协议
        QuinoxlessPrivacyUtil.setUserAgreedState(app,true)


    }

    override fun attachBaseContext(app: Application) {
        super.attachBaseContext(app)
        QuinoxlessFramework.setup(app){
            //setup初始化成功回调
            Lg.d("小程序Mpaas初始化回调")
            //mPaas 小程序中心的配置
            H5Utils.setProvider(H5AppCenterPresetProvider::class.java.name,TinyAppCenterPresetProvider())
            //mPaas 小程序右上角菜单
            H5Utils.setProvider(TinyOptionMenuViewProvider::class.java.name,
                TinyOptionMenuViewProvider { TinyOptionMenuView(it) })
            //返回键处理
            H5Utils.setProvider(MPH5OnKeyDownProvider::class.java.name, H5BackProvider.get())
            //MpaasJsBridge桥交互 通道配置
            MPNebula.registerH5Plugin(MpaasJSApiPlugin::class.java.name, "", "page",
                arrayOf(MpaasChannel.SET_COLOR,MpaasChannel.SEND_CMD,MpaasChannel.SEND_BLE,MpaasChannel.SEND_TOWEB))
            //加载本地离线好的Tini资源
            laodOffline()
            //更新日志设置
            MPLogger.setUserId(MpaasApi.userId)
            //应用全量更新接口，会拉取所有小程序的启动资源信息。
            MPNebula.updateAllApp(object : MpaasNebulaUpdateCallback(){
                override fun onResult(success: Boolean, isLimit: Boolean) {
                    super.onResult(success, isLimit)
                    Lg.d("请求更新所有小程序:success->$success isLimit->$isLimit")
                }
            },false)
        }
    }

    /**
     * 加载本地离线好的小程序
     */
    private fun laodOffline(){
        BgHandler.handler.post {
            MPNebula.loadOfflineNebula(
                "h5_json.json",

                MPNebulaOfflineInfo("2020101401110009_1.1.11.0.amr", "2020101401110009", "1.1.11.0"),
                MPNebulaOfflineInfo("2020101401120009_1.0.145.0.amr", "2020101401120009", "1.0.145.0"),
                MPNebulaOfflineInfo("2021010514220001_1.0.111.0.amr", "2021010514220001", "1.0.111.0"),
                MPNebulaOfflineInfo("2021030515410003_1.0.146.0.amr", "2021030515410003", "1.0.146.0"),
                MPNebulaOfflineInfo("2021030911280004_1.0.25.0.amr", "2021030911280004", "1.0.25.0"),
                MPNebulaOfflineInfo("2021030914310005_1.0.28.0.amr", "2021030914310005", "1.0.28.0"),
                MPNebulaOfflineInfo("2021083113530041_1.0.6.0.amr", "2021083113530041", "1.0.6.0"),

                MPNebulaOfflineInfo("2021121015310059_1.0.20.0.amr", "2021121015310059", "1.0.20.0")
            )
            //签名能力
            MPNebula.enableAppVerification("" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "" +
                    "")
        }
    }
}
