/*
 * Holds process-wide app state in a singleton: the session token, a test-server switch, default
 * agreement metadata, and cached push, country, config and city objects. The token is read from
 * the global repository when AppParams is first accessed. The token is then mirrored into
 * Device.token on every write. isTestServer resolves its flag once and can redirect
 * HttpConfig.DOHOME_DOMAIN. userId is read from stored login info on each access.
 */
package com.sydanor.app

import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.http.pojo.AgreementPo
import com.sydanor.app.lib.http.pojo.CityPo
import com.sydanor.app.lib.http.pojo.ConfigPo
import com.sydanor.app.lib.http.pojo.CountryPo
import com.sydanor.app.lib.http.pojo.PushSettingPo
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getLoginInfo
import com.sydanor.app.lib.repository.getToken
import com.sydanor.net.device.abs.Device

object AppParams {
    var isAlreadInit = false

    /**
     * Read once, when AppParams is first accessed; Device.token (the BLE config-verify openId) follows it.
     */
    var token: String = getToken(Repository.globalRepository).also { Device.token = it }
        set(value) {
            // Every assignment also updates Device.token, so the two values stay equal only while
            // writes go through this property.
            field = value
            Device.token = value
        }

    /**用户ID*/
    private var userIdField: String = ""

    private var testServerFlag:Boolean? = null
    var testHost = "http://test1.maker.example"

    /**
     * The first call reads "__debug_url" from backLoginNoClearDataMMKV and caches the result in
     * testServerFlag. A read exception is printed and treated as no URL, giving false. A non-blank
     * URL makes the result true and also replaces testHost and HttpConfig.DOHOME_DOMAIN. Once set,
     * the value is never null.
     */
    fun isTestServer():Boolean?{
        if(testServerFlag!=null){
            return testServerFlag
        }
        var debugUrl: String? = null
        try {
            debugUrl = Repository.backLoginNoClearDataMMKV?.getString("__debug_url", null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        testServerFlag = !debugUrl.isNullOrBlank()
        if(testServerFlag!!){
            testHost = debugUrl!!
            HttpConfig.DOHOME_DOMAIN = debugUrl
        }
        return testServerFlag
    }

    var pushSetting: PushSettingPo? = null

    var language : String? = null



    var agreement: AgreementPo = AgreementPo()
        .apply {
            privacyUrl = "https://faq.vendor.example/doc/privacy_policy_zh.html?r=1"
            termUrl = "https://faq.vendor.example/doc/service_agreement_zh.html?r=1"
            // 隐私政策版本号
            privacyVersion = "1.0.0"
            // 用户协议 版本号
            termVersion = "1.0.0"
            isLocal = true
        }

    var defaultLoadingRes = R.mipmap.app_logo

    var countryPo: CountryPo? = null

    var config: ConfigPo? = null

    var citys: List<CityPo>? = null

    var userId: String
        get() = Repository.globalRepository.getLoginInfo()?.uid?.toString() ?:""
        set(value) {
            userIdField = value
        }

}
