/*
 * Shows the result screen after a BLE network configuration attempt fails, using the error code to
 * choose the image, the title and the tip text, and the tip's alignment. On lazy load it also
 * builds a report on an IO coroutine. The report lists each failed device with its id, product id,
 * mac and recorded logs, plus the elapsed time, and is passed to
 * Repository.globalRepository.toHidePoint with type 2. Retry reopens the BLE add-device guide and
 * finishes the activity. The help button and the header's right text both open the help web page.
 */
package com.sydanor.app.ui.page.device.ble

import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView

import app.sydanor.app.R

import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.WifiInfo
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.device.AddDeviceGuideFragment
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Every record map is keyed by device id, the same value read from BleScanPkgParser.deviceId when
 * the report is built.
 */
@LayoutId(R.layout.fragment_ble_config_net_fail2)
class BleConfigNetFail2Fragment(
    //配网成功设备
    private val successList: MutableList<BleScanPkgParser>,
    //配网失败设备
    private val failList: MutableList<BleScanPkgParser>,
    //wifi 信息
    private val wifiInfo: WifiInfo?,
    //设备配网日志
    private val deviceRecords: MutableMap<String, MutableList<String>>,
    //调试日志
    private val appRecords: MutableMap<String, MutableList<String>>,
    //设备配网数据
    private val configDataRecords: MutableMap<String, String?>,
    //配网耗时
    private val configTime: Long,
    //错误码
    private val errorCode: Int?
) : BaseFragment() {

    @BindView(R.id.fail_image)
    lateinit var uiFailImageg: ImageView

    @BindView(R.id.fail_tip)
    lateinit var uiFailTip: TextView

    @BindView(R.id.fail_title)
    lateinit var uiFailTitle: TextView

    @BindView(R.id.config_net_fail_retry)
    lateinit var uiRetry: TextView

    override fun onLazyLoad() {
        super.onLazyLoad()

        // The header's right text opens the help page.
        setHeadCommonTvHeadEvent(
            null,
            rightText = getResString(R.string.app_text722),
            rightClick = {
                skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
            }
        )
        // getFailTip runs against the bound views because it may also set uiFailTip.gravity; a
        // null or unknown code leaves the gravity as it was.
        uiFailTip.text = getFailTip(errorCode)
        uiFailTitle.text = getFailTitle(errorCode)
        uiFailImageg.setImageResource(getFailImage(errorCode))

        // GlobalScope is not tied to this fragment's lifecycle, so the report keeps running after
        // the screen closes; any exception is only printed.
        GlobalScope.launch (Dispatchers.IO) {
            try {
                val map = mutableMapOf<String, Any>()


                val list = mutableListOf<Any?>()
                // One entry is built per failed device; a missing or null record in any map
                // becomes an empty list, so every entry carries all six keys.
                failList.forEach {
                    val map2 = mutableMapOf<String, Any?>()
                    map2["deviceId"] = it.deviceId
                    map2["pid"] = it.productId
                    map2["status"] = deviceRecords[it.deviceId].let { str ->
                        str ?: mutableListOf<String>()
                    }
                    map2["mac"] = it.deviceMacByAndroid
                    map2["configData"] = configDataRecords[it.deviceId].let { str ->
                        str ?: mutableListOf<String>()
                    }
                    map2["errorInfo"] = appRecords[it.deviceId].let { str ->
                        str ?: mutableListOf<String>()
                    }
                    list.add(map2)
                }
                map["deviceInfos"] = list

                map["configNetTime"] = configTime

                // await suspends until the call finishes, and anything it throws falls into the
                // catch below.
                Repository.globalRepository.toHidePoint(2,map).await()

            }catch (e:Exception){
                e.printStackTrace()
            }
        }
    }

    //根据错误码选择失败图片
    private fun getFailImage(code: Int?): Int {
        // Codes 221, 222, 223 and 236 share one image, 237 has its own, and 238 and 239 share
        // another; null and any other code, e.g. 240, get app_config_fail.
        if (code == null) {
            return R.mipmap.app_config_fail
        }
        when (code) {
            221, 222, 223, 236 -> {
                return R.mipmap.app_config_fail1
            }

            237 -> {
                return R.mipmap.app_config_fail3
            }

            238, 239 -> {
                return R.mipmap.app_config_fail2
            }
            else -> {
                return R.mipmap.app_config_fail
            }
        }
    }

    //根据错误码选择失败提示，并调整提示的对齐方式
    private fun getFailTip(code: Int?): String {
        // The code groups match getFailImage and getFailTitle; 237 left-aligns the tip and the
        // other two groups center it, while an unknown code shows its number, e.g. 240 gives
        // "Unknow Status Code:240".
        if (code == null) {
            return getResString(R.string.config_net_fail_fragment_text2)
        }
        when (code) {
            221, 222, 223, 236 -> {
                uiFailTip.gravity = Gravity.CENTER_HORIZONTAL
                return getResString(R.string.app_text717)
            }

            237 -> {
                uiFailTip.gravity = Gravity.LEFT
                return getResString(R.string.app_text716)
            }

            238, 239 -> {
                uiFailTip.gravity = Gravity.CENTER_HORIZONTAL
                return getResString(R.string.app_text715)
            }

            else -> {
                return "Unknow Status Code:${code}"
            }
        }
    }

    //根据错误码选择失败标题
    private fun getFailTitle(code: Int?): String {
        // Null gets app_text718, and unknown codes show the same numbered text as the tip.
        if (code == null) {
            return getResString(R.string.app_text718)
        }
        when (code) {
            221, 222, 223, 236 -> {
                return getResString(R.string.app_text721)
            }

            237 -> {
                return getResString(R.string.app_text720)
            }

            238, 239 -> {
                return getResString(R.string.app_text719)
            }

            else -> {
                return "Unknow Status Code:${code}"
            }
        }
    }

    @PreventQuickOnClick(R.id.config_net_fail_retry)
    fun onClickRetry() {
        // The BLE guide fragment opens before the hosting activity finishes; if the fragment is
        // detached, activity is null and nothing is finished.
        skipToFragment(AddDeviceGuideFragment(DeviceNetType.BLE))
        activity?.finish()
    }

    @PreventQuickOnClick(R.id.config_net_fail_share)
    fun onClickQuestion() {
        // Opens the same help page as the header's right text.
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }
}
