/*
 * Shows the BLE network-configuration failure screen and reports the failed devices in the
 * background. On lazy load it shows how many devices succeeded and failed, then sends one upload
 * describing each failed device. For each device, the per-device maps keyed by deviceId add its
 * status, error info and config data. Retry and reset both reopen the BLE add-device guide and
 * close the current activity, and a third click opens the help web page.
 */
package com.sydanor.app.ui.page.device.ble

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
import com.sydanor.app.ui.cview.RadiusButton
import com.sydanor.app.ui.page.device.AddDeviceGuideFragment
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// 配网失败流程
@Deprecated("")
@LayoutId(R.layout.fragment_ble_config_net_fail)
class BleConfigNetFailFragment(
    private val successList: List<BleScanPkgParser>,
    private val failList: List<BleScanPkgParser>,
    private val wifiInfo: WifiInfo?,
    private val deviceRecords: Map<String, List<String>>,
    private val appRecords:Map<String,List<String>>,
    private val configDataRecords: Map<String, String>,
    private val configTime: Long,
    private val errorCode: Int?
) :
    BaseFragment() {
    @BindView(R.id.config_net_fail_retry)
    lateinit var uiRetry: RadiusButton

    @BindView(R.id.config_net_fail_reset)
    lateinit var uiReset: RadiusButton

    @BindView(R.id.config_net_fail_result)
    lateinit var uiResult: TextView
    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)
        uiRetry.setSelectStatus(select = true, true)
        uiReset.setSelectStatus(select = true, true)
        // The two placeholders get the counts as strings, so 3 successes and 1 failure are
        // formatted with "3" and "1".
        uiResult.text = String.format(
            getResString(R.string.app_text126),
            successList.size.toString(),
            failList.size.toString()
        )

        // The report runs on the IO dispatcher in GlobalScope, so it is not cancelled when this
        // fragment goes away.
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val deviceInfoList = ArrayList<Any>()

                // Only failed devices are reported; successList is used for the count alone.
                failList.forEach {
                    deviceInfoList.add(LinkedHashMap<String, Any?>().apply {
                        put("deviceId", it.deviceId)
                        put("pid", it.productId)
                        // A deviceId missing from a record map gets an empty list, so every entry
                        // carries all six keys.
                        put("status", deviceRecords[it.deviceId] ?: ArrayList<String>())
                        put("mac",it.deviceMacByAndroid)
                        put("configData",configDataRecords[it.deviceId] ?: ArrayList<Any>())
                        put("errorInfo", appRecords[it.deviceId] ?: ArrayList<String>())
                    })
                }

                // The body pairs the per-device entries with configTime, the single duration value
                // passed in for the whole run.
                val body = LinkedHashMap<String, Any>().apply {
                    put("deviceInfos", deviceInfoList)
                    put("configNetTime", configTime)
                }

                // 2: BLE config-net failure report
                Repository.globalRepository.toHidePoint(
                    2,
                    body
                ).await()

            } catch (e: Exception) {
                // Any failure while building or sending the report is only printed, and the screen
                // is unaffected.
                e.printStackTrace()
            }
        }
    }

    @PreventQuickOnClick(R.id.config_net_fail_retry)
    fun onClickRetry() {
        // The BLE guide is pushed first, and then this activity is finished.
        skipToFragment(AddDeviceGuideFragment(DeviceNetType.BLE))
        activity?.finish()
    }

    @PreventQuickOnClick(R.id.config_net_fail_reset)
    fun onClickReset() {
        // This does the same as retry, with the same guide type and the same finish.
        skipToFragment(AddDeviceGuideFragment(DeviceNetType.BLE))
        activity?.finish()
    }

    @PreventQuickOnClick(R.id.config_net_list)
    fun onClickQuestion() {
        skipToWebView(HttpConfig.helpUrl, getString(R.string.app_help))
    }
}
