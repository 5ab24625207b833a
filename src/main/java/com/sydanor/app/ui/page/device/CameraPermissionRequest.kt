/*
 * Asks for the camera permission and, once granted, opens an mPaaS QR scanner whose result is
 * handled on the UI thread. In debug builds, an "mpaas" scheme URI starts a tiny-app debug
 * session. An "X-HM" scheme only shows a toast. Any other result is cut from "param=" onward and
 * split on commas; the first field chooses between share-device binding, a config guide picked by
 * pid, and the BLE config guide. Unknown types and parse failures show the same QR error toast.
 * The other permission callback shows a dialog that either asks again or opens the app details
 * page.
 */
package com.sydanor.app.ui.page.device

import android.Manifest
import android.app.Activity
import android.net.Uri
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alipay.android.phone.scancode.export.ScanRequest
import com.alipay.android.phone.scancode.export.adapter.MPScan
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.skipToAppDetail
import com.sydanor.app.lib.utils.skipToConfigGuide
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.tiny.mpaas.api.MpaasApi
import com.hjq.toast.ToastUtils

/**
 * Everything runs inside with(fragment), so requestPermission, getString, repository, mainVM and
 * the loading dialogs all resolve on the fragment.
 */
class CameraPermissionRequest(private val fragment: ProductToSearchFragment) : () -> Unit {
    override fun invoke() {
            with(fragment) {
                requestPermission(arrayOf<String>(Manifest.permission.CAMERA),
                    { list ->
                        val request: ScanRequest = ScanRequest()
                        // Limits the scanner to QR codes, so other barcode types are not decoded.
                        request.setScanType(ScanRequest.ScanType.QRCODE)
                        MPScan.startMPaasScanActivity(activity as Activity, request,
                            { _, data ->
                                    if (data == null) {
                                        return@startMPaasScanActivity
                                    }
                                    // The result handling shows toasts and dialogs and navigates,
                                    // so it is posted to the UI thread. The safe call means
                                    // nothing runs if the fragment has no activity.
                                    activity?.runOnUiThread(Runnable {
                                        // This branch needs both a debug build and the "mpaas"
                                        // scheme; in any other case the result goes through the
                                        // param parsing below.
                                        if (Lg.isDebug && data.data?.scheme == "mpaas") {
                                            ToastUtils.show("mpaas调试扫描:" + data.dataString)
                                            // When dataString is null, the debug toast still
                                            // appears, but no debug session starts.
                                            if (data.dataString == null) {
                                                return@Runnable
                                            }
                                            val uri = Uri.parse(data.dataString)
                                            MpaasApi.startTinyDebug(uri)
                                            return@Runnable
                                        } else {
                                            Lg.d("扫描结果:" + data.dataString)
                                            val result = data.dataString
                                            result?.let {
                                                // An "X-HM" scheme is rejected with a toast before
                                                // any param parsing.
                                                if (data?.data?.scheme == "X-HM") {
                                                    ToastUtils.show(getString(R.string.app_text2130))
                                                } else {
                                                    try {
                                                        // indexOf returns -1 when "param=" is missing, so
                                                        // substring throws and the catch block shows the QR
                                                        // error toast. Example: "a?param=1,P1,0" becomes
                                                        // "param=1,P1,0", then "1,P1,0".
                                                        val param = result.substring(result.indexOf("param="))
                                                        val bindJsonRaw = param.removePrefix("param=")
                                                        val bindJsons =
                                                            bindJsonRaw.split(",")
                                                        val type = bindJsons[0]//二维码类型
                                                        when (type) {
                                                            // 0：分享设备绑定 1：配网指导 3：蓝牙配网指导
                                                            "0" -> {
                                                                //查找即获取didkey
                                                                val did = bindJsons[1]
                                                                val didKey = bindJsons[2]
                                                                // A time of 0 skips the expiry check below.
                                                                val time = bindJsons[3].toLong()
                                                                val pid = bindJsons[4]
                                                                // The share code is treated as expired when the
                                                                // current time in seconds, minus time, minus
                                                                // 999999999, is above 300. Example: a difference of
                                                                // 301 shows the expiry toast and stops, while 300
                                                                // passes.
                                                                if (time != 0L && System.currentTimeMillis() / 1000 - time - 999999999 > 300L) {
                                                                    //设备密钥过期
                                                                    ToastUtils.show(getString(R.string.add_device_fragment_text2))
                                                                    return@Runnable
                                                                }
                                                                //判断型号是否可用
                                                                if (!DeviceModelManage.produceIsCanUse(pid)) {
                                                                    ToastUtils.show(
                                                                        getString(
                                                                            R.string.add_device_fragment_text5
                                                                        )
                                                                    )
                                                                    return@Runnable
                                                                }
                                                                // The dialog's first callback is empty. Binding
                                                                // happens only in the second callback, so nothing is
                                                                // bound until the user confirms.
                                                                val dialog = ComfirmDialog(
                                                                    context, null, null,
                                                                    getString(R.string.add_device_fragment_text4),
                                                                    null, {}, {
                                                                        // The third and fourth lambdas show and hide the
                                                                        // loading dialog around the coroutine. The error
                                                                        // argument is null.
                                                                        rxLifeScope.launch({
                                                                            // await suspends until the bind request finishes. If
                                                                            // it throws, the success toast and the list refresh
                                                                            // below do not run.
                                                                            repository.toBindShareDevice(
                                                                                did, didKey
                                                                            ).await()
                                                                            ToastUtils.show(
                                                                                getString(R.string.add_device_fragment_text8)
                                                                            )
                                                                            // The device list is refreshed, and an
                                                                            // OpenDeviceMpaasAction for the bound did is passed
                                                                            // as onFinally.
                                                                            mainVM.updateUserDeviceList(
                                                                                onFinally = OpenDeviceMpaasAction(did)
                                                                            )
                                                                        }, null, {
                                                                            showLoadingDialog()
                                                                        }, {
                                                                            hideLoadingDialog()
                                                                        })
                                                                    })
                                                                dialog.showPopupWindow()
                                                            }

                                                            "1" -> {
                                                                //扫描获取pid
                                                                val pid = bindJsons[1]
                                                                // This type's layout is pid then time, with no did
                                                                // or key.
                                                                val time = bindJsons[2].toLong()
                                                                // Unlike type 0, this check works in milliseconds:
                                                                // the code is expired when now in ms, minus time,
                                                                // minus 999999999, is above 300000. Example: a
                                                                // difference of 300001 stops the flow with the
                                                                // expiry toast.
                                                                if (time != 0L && System.currentTimeMillis() - time - 999999999 > 300000L) {
                                                                    //设备密钥过期
                                                                    ToastUtils.show(getString(R.string.add_device_fragment_text2))
                                                                    return@Runnable
                                                                }
                                                                //判断型号是否可用
                                                                if (!DeviceModelManage.produceIsCanUse(pid)) {
                                                                    ToastUtils.show(
                                                                        getString(
                                                                            R.string.add_device_fragment_text5
                                                                        )
                                                                    )
                                                                    return@Runnable
                                                                }
                                                                //先获取设备型号信息
                                                                val deviceModel =
                                                                    DeviceModelManage.getDeviceModelByPid(
                                                                        pid
                                                                    )
                                                                // An unknown pid gives a null deviceModel, and
                                                                // switch receives a null network. If the result is
                                                                // null, the run block is skipped and no message is
                                                                // shown.
                                                                val networkType =
                                                                    DeviceNetType.switch(
                                                                        deviceModel?.network
                                                                    )
                                                                networkType?.run {
                                                                    // Inside run, this is the network type, so this@with
                                                                    // is needed to call skipToConfigGuide on the
                                                                    // fragment.
                                                                    this@with.skipToConfigGuide(
                                                                        this
                                                                    )
                                                                }
                                                            }

                                                            "3" -> {
                                                                // Type 3 reads no other fields, so it skips both the
                                                                // expiry check and the pid check.
                                                                skipToConfigGuide(
                                                                    DeviceNetType.BLE
                                                                )
                                                            }

                                                            else -> {
                                                                // Types other than 0, 1 and 3 get the same QR error
                                                                // toast as a parse failure.
                                                                ToastUtils.show(
                                                                    getString(
                                                                        R.string.add_device_fragment_qr
                                                                    )
                                                                )
                                                            }
                                                        }
                                                    } catch (e: Exception) {
                                                        // Exceptions thrown while parsing fields or setting
                                                        // up the chosen branch are printed and reported as
                                                        // an unreadable QR code.
                                                        e.printStackTrace()
                                                        ToastUtils.show(
                                                            getString(
                                                                R.string.add_device_fragment_qr
                                                            )
                                                        )
                                                    }
                                                }
                                            }

                                        }
                                    })
                            })
                    },
                    { list ->
                        ComfirmDialog(context, null, null,
                            getString(R.string.add_device_fragment_text14),
                            getResString(R.string.add_device_fragment_text10),
                            {}, {
                                // If the system says a rationale should be shown, the permission
                                // is requested again. When it returns false, as after a denial
                                // with "don't ask again", the app details page is opened so the
                                // user can grant the permission there.
                                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                    requestPermission(arrayOf(Manifest.permission.CAMERA))
                                } else {
                                    skipToAppDetail()
                                }
                            }).showPopupWindow()
                    })
            }
    }
}
