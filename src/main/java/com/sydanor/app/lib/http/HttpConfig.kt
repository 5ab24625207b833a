/*
 * Holds the request paths the HTTP layer uses, grouped by feature, along with the server roots and
 * the page addresses built from them. Most entries are relative path constants. The config, link
 * and domain values are absolute addresses instead. The getters read DOHOME_DOMAIN, the language
 * from LanguageUtils and the token from AppParams on every access, so a changed domain, language
 * or login shows up on the next read. The help and feedback getters switch to a fixed test host
 * whenever the domain contains "test".
 */
package com.sydanor.app.lib.http

import android.content.pm.PackageManager
import com.sydanor.app.AppParams
import com.sydanor.app.lib.utils.LanguageUtils
import com.sydanor.common.utils.AppUtils

/**
 * As a Kotlin object there is one instance per process, and its var fields are shared by every
 * caller.
 */
object HttpConfig {

    /**
     * Relative paths like this one start with a slash and carry no host, unlike the absolute
     * addresses near the end of the object.
     */
    const val TIME_ZONE_LIST = "/api/timezone/list"


    //版本更新
    const val API_POST_UPDATED_VERSION = "/api/app/version/update"

    //获取最新版本
    const val API_GET_GET_THE_LATEST_VERSION = "/api/app/version"

    /**
     * This shares its prefix with API_POST_SET_NEW_PASSWORD below, which is the same path without
     * the /code segment.
     */
    const val API_POST_PASSWORD = "/api/app/user/forget_password/code"

    //设置新密码
    const val API_POST_SET_NEW_PASSWORD = "/api/app/user/forget_password"

    //注册验证码
    const val API_POST_CODE = "/api/app/user/register/code"
    //注册
    const val API_POST_REGISTRATION = "/api/app/user/register"

    //登录
    const val API_POST_LOGIN = "/api/app/user/login"

    const val API_FACEBOOK_LOGIN = "/api/app/social/facebook/login"

    /**
     * This is the only social login path whose last segment names a web id token.
     */
    const val API_GOOGLE_LOGIN = "/api/app/social/google/login_use_web_id_token"

    //WECHAT login
    const val API_WECHAT_LOGIN = "/api/app/social/wechat/login"
    /**
     * It uses the same WeChat prefix as API_WECHAT_LOGIN, but with code_login as its last segment.
     */
    const val API_WECHAT_LOGIN_BYCODE = "/api/app/social/wechat/code_login"


    /**
     * It sits under temp_user rather than user, apart from the account login paths.
     */
    const val API_POST_LOGIN_TEMP = "/api/app/temp_user/login"

    //退出登录
    const val API_POST_EXIT_LOGOUT = "/api/app/user/logout"

    //获取个人信息
    const val API_GET_USER_INFORMATION = "/api/app/user/profile"
    //获取授权码
    const val API_GET_AUTH_CODE = "/api/app/user/profile/auth_code"
    //修改个人信息
    const val API_POST_FIX_USERINFO = "/api/app/user/base_info"
    //修改密码
    const val API_POST_FIX_PWD = "/api/app/user/passwd_update"
    //检查旧密码
    const val API_POST_CHECK_PWD = "/api/app/user/passwd_check"

    //上传头像
    const val API_POST_UPLOAD_PERSONAL_INFORMATION = "/api/app/user/profile/upload"

    //获取验证码
    const val API_GET_GET_CODE = "/api/app/user/bind_contact/code"

    //绑定账户
    const val API_POST_BIND_ACCOUNT = "/api/app/user/bind_contact"

    //设备添加
    const val API_POST_DEVICE_BIND = "/api/app/device/bind"

    //房间接口-List
    const val API_GET_ROOM_LIST = "/api/app/user/room/list"
    //房间接口-add
    const val API_POST_ROOM_ADD = "/api/app/user/room/create"

    //房间接口-remove
    const val API_POST_ROOM_REMOVE = "/api/app/user/room/delete"
    //房间接口-edit
    const val API_POST_ROOM_EDIT = "/api/app/user/room/edit"

    //设备列表
    const val API_GET_EQUIPMENT_LIST = "/api/app/device/list"

    //注销账号
    const val API_POST_CANCEL_ACCOUNT = "/api/app/user/delete"

    //DNS
    const val API_GET_DNS = "/api/dns"

    //更新设备
    const val API_POST_DEVICE_EDIT = "/api/app/device/edit"

    //设备解绑
    const val API_POST_DEVICE_UN_BIND = "/api/app/device/unbind"

    //支持产品
    const val API_GET_GET_SUPPORT_PID_LIST = "/api/device_product/device_product_id"

    //通过pid，获取设备信息
    const val API_GET_PRODUCT_LIST = "/api/device_product/model"

    //v2通过pid，获取设备信息
    const val API_GET_PRODUCT_LIST_V2 = "/api/v2/device_product/model"

    //获取dev model信息
    const val API_GET_GET_DEV_MODE_INFO = "/api/1_device_product/model"

    //上传反馈信息
    const val API_POST_USER_SUBMIT_FEEDBACK = "/api/app/user/feedback"

    /**
     * Both hidden-point paths end in .ico and sit under /stat rather than /api.
     */
    const val API_HEAD_HIDE_POINT = "/stat/err.ico"
    const val API_HEAD_HIDE_POINT2 = "/stat/err2.ico"

    /**
     * The device share path sits beside bind, edit and unbind under /api/app/device.
     */
    const val API_POST_QRCODESHARING = "/api/app/device/share"


    //场景下面的控制
    const val API_POST_EFFECTSCENE_AUTO = "/api/app/control/execution"
    //列表
    const val API_POST_AUTO_LIST = "/api/app/v2/mission/list"
    //创建
    const val API_POST_CRETEA_AUTO = "/api/app/v2/mission/create"
    //更新
    const val API_POST_UPDATE_AUTO = "/api/app/v2/mission/update"
    //修改
    const val API_POST_FIX_AUTO = "/api/app/mission/edit"
    //删除
    const val API_POST_DELETE_AUTO = "/api/app/v2/mission/del"
    /**
     * These two, along with API_POST_FIX_AUTO, sit under /api/app/mission without the v2 segment
     * that the list, create, update and delete mission paths use.
     */
    const val API_GET_AUTO_DEVICE = "/api/app/mission/cnd_device"
    const val API_GET_AUTO_DEVICE_CONDI = "/api/app/mission/device_condition"

    //  api/app/scene/list
    const val API_GET_SCREEN_LIST = "/api/app/scene/list"
    /**
     * The scene create, delete and update paths share the /api/app/scene prefix with the scene
     * list path.
     */
    const val API_POST_SCENE_CREATE = "/api/app/scene/create"
    const val API_POST_SCENE_DELETE = "/api/app/scene/delete"
    const val API_POST_SCENE_EDIT = "/api/app/scene/update"

    //获取单个设备信息详情
    const val API_GET_DEV_INFO = "/api/app/device/info"
    //获取全部支持的城市
    const val API_GET_CITYS = "/api/app/city"
    /**
     * This holds the same path as API_GET_SCREEN_LIST, so either name reaches the same endpoint.
     */
    const val API_GET_SCENE_LIST = "/api/app/scene/list"

    const val API_GET_GETTIME = "/api/timestamp"

    const val API_GET_CHECK_THE_VERIFICATION_CODE = "/api/app/check_code"

    const val API_GET_DEVICE_GROUP = "/api/app/device_with_group/list"
    /**
     * It is the same path as API_GET_DEVICE_GROUP with a v2 segment added after /api.
     */
    const val API_GET_DEVICE_GROUP_V2 = "/api/v2/app/device_with_group/list"
    const val API_POST_CREATE_GROUP = "/api/app/device_group/create"
    const val API_POST_DELETE_GROUP = "/api/app/device_group/delete"
    const val API_POST_FIX_GROUP = "/api/app/device_group/update"
    /**
     * The group info path shares the /api/app/device_group prefix with create, delete and update.
     */
    const val API_GET_GROUP_DEVICE_INFO = "/api/app/device_group/info"

    //获取国家列表
    const val API_GET_GET_LISTOFCOUNTRIES = "/api/country/list"

    const val API_GET_POSITION_CITY = "/api/app/city/info"

    //获取隐私协议
    const val API_GET_PRIVACY_AGREEMENT = "/api/app/user/term"
    //更新隐私协议
    const val API_POST_USER_UPDATE_PROTOCOL = "/api/app/user/term/update"

    //更新固件
    const val API_POST_FIRMWARE_UPGRADE_RESULT = "/api/app/device/firmware_version"
    /**
     * It ends like API_POST_FIRMWARE_UPGRADE_RESULT but sits under /api/device instead of
     * /api/app/device.
     */
    const val API_POST_GET_FIRMWARE_VER_INFO = "/api/device/firmware_version"

    //上报ota状态
    const val API_GET_REPORT_OTA_STATUS = "/api/static/analysis"

    const val API_GET_PUSH_NOTIFY_LOG = "/api/app/user/info_log"

    const val API_GET_PUSH_SETTING = "/api/app/user/push_setting"

    /**
     * It shares its path with API_GET_PUSH_SETTING, so only the GET or POST in the name tells the
     * two apart.
     */
    const val API_POST_SET_PUSH_SETTING = "/api/app/user/push_setting"

    const val API_GET_PUSH_WARN_LOG = "/api/app/user/warn_log"

    //监控
    const val API_GET_VIDEO_LIST = "/api/app/device_product_video/list"
    //视频通道
    const val API_GET_VIDEO_CHANNELS = "/api/app/device_product_video/channel"
    /**
     * This image path sits under /api/app/device/video, not under device_product_video like its
     * neighbours.
     */
    const val API_GET_VIDEO_IMAGE_INFO = "/api/app/device/video/image_info"
    const val API_POST_VIDEO_LIKE = "/api/app/device_product_video/video_like"
    const val API_POST_VIDEO_SHARE = "/api/app/device_product_video/video_share"
    const val API_POST_VIDEO_DISLIKE = "/api/app/device_product_video/video_dislike"

    /**
     * These are absolute addresses fixed at compile time, so reassigning DOHOME_DNS_DOMAIN or
     * DOHOME_DOMAIN does not move them.
     */
    const val API_POST_ALEXA_LINK = "https://api-us.iot-cloud.example/api/app/social/alexa/link"
    const val API_POST_ALEXA_LINK_AUTH_CODE = "https://api-us.iot-cloud.example/api/app/user/link4auth_code"

    @JvmField
    var DOHOME_DNS_DOMAIN = "https://api-us.iot-cloud.example"
    /**
     * This is built once when the object initializes. If DOHOME_DNS_DOMAIN is changed later, this
     * keeps the old host unless it is reassigned too.
     */
    var API_GET_CONFIG_BYUS = "${DOHOME_DNS_DOMAIN}/api/app/config"

    @JvmField
    var DOHOME_DOMAIN = "https://api-cn.iot-cloud.example"
    /**
     * It is evaluated once from the starting DOHOME_DOMAIN, so it does not follow later changes to
     * the domain.
     */
    var API_GET_CONFIG_BYCN = "${DOHOME_DOMAIN}/api/app/config"

    //二维码接口
    var DOHOME_QRCODE_ROOT = "https://app-site.example/download/downLoad.html"

    /**
     * Each of these getters rebuilds its address on every read, as
     * domain/static/doc/sound/name/language.html, from the current DOHOME_DOMAIN and language.
     */
    val googleAiUrl: String
        get() = "${DOHOME_DOMAIN}/static/doc/sound/link_google/${LanguageUtils.getLanguage()}.html"
    val amazonAiUrl: String
        get() = "${DOHOME_DOMAIN}/static/doc/sound/link_alexa/${LanguageUtils.getLanguage()}.html"
    val tiaoMaoAiUrl: String
        get() = "${DOHOME_DOMAIN}/static/doc/sound/link_tmall/${LanguageUtils.getLanguage()}.html"
    val xiaoMiAiUrl: String
        get() = "${DOHOME_DOMAIN}/static/doc/sound/link_mi/${LanguageUtils.getLanguage()}.html"
    val baiDuAiUrl: String
        get() = "${DOHOME_DOMAIN}/static/doc/sound/link_baidu/${LanguageUtils.getLanguage()}.html"
    val alice: String
        get() = "${DOHOME_DOMAIN}/static/doc/sound/link_alice/${LanguageUtils.getLanguage()}.html"
    val smartthings: String
        get() = "${DOHOME_DOMAIN}/static/doc/sound/smartthings/${LanguageUtils.getLanguage()}.html"
    /**
     * Unlike the getters above, this page sits directly under /static/doc, with no sound segment.
     */
    val hass: String
        get() = "${DOHOME_DOMAIN}/static/doc/hass/${LanguageUtils.getLanguage()}.html"

    /**
     * On a domain containing "test", the fixed test host is used and no User-Agent parameter is
     * added. Otherwise the app version name is appended as User-Agent.
     */
    val helpUrl: String
        get() {
            return when {
                DOHOME_DOMAIN.contains("test") -> {
                    "http://test.iot-cloud.example/dynamic/homeapp/faq/pages/index/index?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}"
                }
                else -> {
                    "${DOHOME_DOMAIN}/dynamic/homeapp/faq/pages/index/index?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}&User-Agent=${AppUtils.getAppVersionName()}"
                }
            }
        }

    /**
     * Unlike helpUrl, this has no test-host branch and always builds on DOHOME_DOMAIN. The three
     * arguments are joined in as given, after the token and before User-Agent. For example,
     * operation "pair", errorCode "3" and pid "x" add &operation=pair&error_code=3&pid=x.
     */
    fun getHelpUrl(operation: String, errorCode: String, pid: String): String {
        val s =
            "&operation=" + operation + "&error_code=" + errorCode + "&pid=" + pid
        return DOHOME_DOMAIN + "/dynamic/homeapp/faq/pages/index/index?lang=" + LanguageUtils.getLanguage() + "&token=" + AppParams.token + s + "&User-Agent=" + AppUtils.getAppVersionName()
    }

    /**
     * This is the same index page as helpUrl, but neither branch adds User-Agent.
     */
    val feedBackUrl: String
        get() {
            return when {
                DOHOME_DOMAIN.contains("test") -> {
                    "http://test.iot-cloud.example/dynamic/homeapp/faq/pages/index/index?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}"
                }
                else -> {
                    "${DOHOME_DOMAIN}/dynamic/homeapp/faq/pages/index/index?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}"
                }
            }
        }

    /**
     * It targets the faqDetail page rather than index and appends a fixed faq_id. Both branches
     * carry User-Agent.
     */
    val scanFeedBackUrl: String
        get() {
            return when {
                DOHOME_DOMAIN.contains("test") -> {
                    "http://test.iot-cloud.example/dynamic/homeapp/faq/pages/faqDetail/faqDetail?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}&User-Agent=${AppUtils.getAppVersionName()}" + "&faq_id=50"
                }
                else -> {
                    "${DOHOME_DOMAIN}/dynamic/homeapp/faq/pages/faqDetail/faqDetail?lang=${LanguageUtils.getLanguage()}&token=${AppParams.token}&User-Agent=${AppUtils.getAppVersionName()}" + "&faq_id=50"
                }
            }
        }

    val googleDeepLink: String
        get() {
            // getPackageInfo throws NameNotFoundException when the named package is not installed.
            // So the app-scheme link is returned only when that package is present, and the web
            // link otherwise.
            return try {
                AppUtils.getPackageManager()
                    .getPackageInfo("com.google.android.apps.chromecast.app", 256)
                "googlehome://setup/ha_linking?agent_id=YOUR_GOOGLE_AGENT_ID"
            } catch (e: PackageManager.NameNotFoundException) {
                "https://madeby.google.com/home-app/?deeplink=setup/ha_linking?agent_id=YOUR_GOOGLE_AGENT_ID"
            }
        }
    /**
     * This is a fixed string rebuilt on each read. It depends on neither the domain nor the
     * language.
     */
    val amazonDeepLink: String
        get() {
            return "https://alexa.amazon.com/spa/skill-account-linking-consent?fragment=skill-account-linking-consent&client_id=YOUR_ALEXA_CLIENT_ID&scope=alexa::skills:account_linking&skill_stage=live&response_type=code&redirect_uri=https://api-us.iot-cloud.example/android/alexa&state=123456"
        }

    /**
     * Like amazonDeepLink it is fixed, but it uses a different page and redirect host.
     */
    val amazonDeepLink2: String
        get() {
            return "https://www.amazon.com/ap/oa?client_id=YOUR_ALEXA_CLIENT_ID&scope=alexa::skills:account_linking&response_type=code&redirect_uri=https://alexa.app-site.example/android/alexa&state=123456"
        }
}
