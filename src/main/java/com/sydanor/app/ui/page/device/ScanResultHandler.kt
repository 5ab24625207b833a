/*
 * Starts the mPaaS QR scanner and turns the scanned URI into a device setup step. Results are
 * handled on the UI thread. In debug builds, mpaas-scheme codes start a tiny-app debug session.
 * For other codes, the text after "param=" is split on commas, and the first field picks the
 * format: Wi-Fi credentials to confirm, a vid for a configuration guide, a did and devkey to load,
 * or a pid and MAC to connect. Any parse failure ends in a generic QR error toast.
 */
package com.sydanor.app.ui.page.device

import android.app.Activity
import android.net.Uri
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alipay.android.phone.scancode.export.ScanRequest
import com.alipay.android.phone.scancode.export.adapter.MPScan
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.skipToConfigGuide
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.utils.Lg
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.tiny.mpaas.api.MpaasApi
import com.hjq.toast.ToastUtils

/**
 * ProductToSearchFragment 内部回调 - 扫码带入配网
 */
class ScanResultHandler(
        private val fragment: ProductToSearchFragment
) : (List<String>) -> Unit {

    override fun invoke(result: List<String>) {
        // 使用 AlipayMPaaS 提供的扫码接口
        val scanRequest = ScanRequest()
        // 指定扫描条码类型为二维码
        scanRequest.scanType = ScanRequest.ScanType.QRCODE
        // 启动扫码 Activity
        val activity: Activity? = fragment.activity
        // Handling is posted to the activity's UI thread because it shows toasts and dialogs. A
        // null result intent or a null activity means nothing happens.
        MPScan.startMPaasScanActivity(activity, scanRequest) { errorInfo, resultIntent ->
            if (resultIntent != null) {
                fragment.activity?.runOnUiThread {
                    // An mpaas-scheme code starts a debug session only when Lg.isDebug is set. In
                    // other builds it falls through to normal parsing.
                    if (Lg.isDebug && resultIntent.data?.scheme == "mpaas") {
                        ToastUtils.show("mpaas调试扫描:${resultIntent.dataString}")
                        if (resultIntent.dataString != null) {
                            MpaasApi.startTinyDebug(Uri.parse(resultIntent.dataString))
                        }

                    } else {
                        Lg.d("扫描结果:${resultIntent.dataString}")
                        resultIntent.dataString?.run {
                            // Codes with the X-HM scheme are not parsed and only show a toast.
                            if (resultIntent.data?.scheme == "X-HM") {
                                ToastUtils.show(fragment.getString(R.string.app_text2130))
                            } else {
                                try {
                                    // If "param=" is absent, indexOf returns -1 and substring
                                    // throws, which leads to the catch. For example,
                                    // "x?param=1,abc,0" splits into "1", "abc" and "0".
                                    val index = indexOf("param=")
                                    val splits = substring(index).removePrefix("param=").split(",")
                                    when (splits[0]) {
                                        "0" -> {
                                            /*    0：版本号
            1：ssid
            2：password
            3：时间戳
            4：vid*/
                                            val ssid = splits[1]
                                            val password = splits[2]
                                            val time = splits[3].toLong()
                                            val vid = splits[4]
                                            // A time of 0 skips this check. Otherwise the check
                                            // works in seconds. With now = 1999999999 and time =
                                            // 1000000000, the result is 1999999999 - 1000000000 -
                                            // 999999999 = 0, which passes. Anything above 300 is
                                            // rejected.
                                            if (time != 0L && System.currentTimeMillis() / 1000 - time - 999999999 > 300) {
                                                ToastUtils.show(fragment.getString(R.string.add_device_fragment_text2))
                                                return@run
                                            }
                                            // Setup continues only if
                                            // DeviceModelManage.produceIsCanUse accepts the vid.
                                            if (!DeviceModelManage.produceIsCanUse(vid)) {
                                                ToastUtils.show(fragment.getString(R.string.add_device_fragment_text5))
                                                return@run
                                            }
                                            // Setup with the scanned SSID and password starts only
                                            // after the user confirms, through
                                            // AddCozyDeviceAction.
                                            ComfirmDialog(
                                                context = fragment.context,
                                                dialogContent = fragment.getString(R.string.add_device_fragment_text4),
                                                rightClick = AddCozyDeviceAction(fragment, ssid, password)
                                            ).showPopupWindow()
                                        }
                                        "1" -> {
                                            /*    0：版本号
            1：vid
            2：时间戳*/
                                            val vid = splits[1]
                                            val time = splits[2].toLong()
                                            // This check works in milliseconds, unlike format 0. A
                                            // non-zero time is rejected when now minus time minus
                                            // 999999999 is above 300000.
                                            if (time != 0L && System.currentTimeMillis() - time - 999999999 > 5 * 60 * 1000) {
                                                ToastUtils.show(fragment.getString(R.string.add_device_fragment_text2))
                                                return@run
                                            }
                                            if (!DeviceModelManage.produceIsCanUse(vid)) {
                                                ToastUtils.show(fragment.getString(R.string.add_device_fragment_text5))
                                                return@run
                                            }
                                            // If the model, its network or the DeviceNetType
                                            // mapping is null, no guide page opens.
                                            DeviceNetType.switch(DeviceModelManage.getDeviceModelByPid(vid)?.network)?.run {
                                                fragment.skipToConfigGuide(this)
                                            }
                                        }
                                        "2" -> {
                                            /*   0：版本号
            1：did
            2：devkey*/
                                            val did = splits[1]
                                            val devkey = splits[2]
                                            // Loading by did and devkey runs in the fragment's
                                            // rxLifeScope. The given actions run at start and in
                                            // finally.
                                            fragment.rxLifeScope.launch(ProductLoadCoroutine(fragment, did, devkey),
                                                    onStart = ProductLoadErrorAction(fragment),
                                                    onFinally = ProductLoadCompleteAction(fragment))
                                        }
                                        "3" -> {
                                            /*      0：版本号
            1：pid
            2：mac*/
                                            val pid = splits[1]
                                            val mac = splits[2]
                                            // The loading dialog is shown at start and hidden in
                                            // finally, so it closes whether the connection
                                            // finishes or throws.
                                            fragment.rxLifeScope.launch(ConnectDeviceCoroutine(fragment, pid, mac),
                                                    onStart = ShowLoadingDialogAction(fragment),
                                                    onFinally = HideLoadingDialogAction(fragment))
                                        }
                                        else -> {
                                            // An unknown first field gets the same QR error toast
                                            // as a parse failure.
                                            ToastUtils.show(fragment.getString(R.string.add_device_fragment_qr))
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A missing "param=", too few fields or a non-numeric
                                    // timestamp all end here.
                                    e.printStackTrace()
                                    ToastUtils.show(fragment.getString(R.string.add_device_fragment_qr))
                                }

                            }
                        }
                    }
                }
            }
        }
    }
}
