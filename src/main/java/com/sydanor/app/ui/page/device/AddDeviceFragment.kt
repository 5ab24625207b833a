/*
 * Shows the add-device screen, which reports whether nearby-device scanning can run and how many
 * devices the shared `mainVM.scanDeviceList` holds. It then routes the user to QR scanning, the
 * Wi-Fi or BLE setup guides, or the scan result list. Scanning needs three things: Bluetooth
 * enabled, a location provider on, and fine-location permission. `updateBottomUI` checks all three
 * on view creation, on each resume and on every Bluetooth status change. It flips the bottom area
 * between a status message and the animated device count. Scanned QR text goes through
 * `onAcceptQrData`, which either binds a shared device or opens the matching setup guide.
 */
package com.sydanor.app.ui.page.device

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alipay.android.phone.scancode.export.ScanRequest
import com.alipay.android.phone.scancode.export.adapter.MPScan
import com.sydanor.app.lib.mpaas.ScanBleThirdMpaas
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.lib.utils.MarketUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.language.SpUtil
import com.sydanor.app.lib.utils.mpaas
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToAppDetail
import com.sydanor.app.lib.utils.skipToConfigGuide
import com.sydanor.app.lib.utils.skipToConfigGuideLqAndroid12
import com.sydanor.app.lib.utils.skipToScan
import com.sydanor.app.lib.utils.skipToScanLqAndroid12
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.utils.GPSUtils
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.getResString
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.tiny.mpaas.api.MpaasApi
import com.hjq.toast.ToastUtils
import com.permissionx.guolindev.PermissionX
import com.skyfishjy.library.RippleBackground

@LayoutId(R.layout.fragment_add_device)
class AddDeviceFragment : BaseVmFragment() {
    //  底部ui
    @BindView(R.id.add_device_bottom)
    lateinit var uiBottomView: ViewGroup

    /**
     * Shows either the "no device" text or the formatted device count. It is made INVISIBLE
     * whenever a scanning prerequisite is missing.
     */
    @BindView(R.id.add_device_bottom_count)
    lateinit var uiBottomTv: TextView

    /**
     * Icon shown together with `uiBlueNoOpenTv` only while Bluetooth, the location provider or the
     * location permission is missing.
     */
    @BindView(R.id.blue_no_open)
    lateinit var uiBlueNoOpen: ImageView

    //  蓝牙未打开
    @BindView(R.id.add_device_blue_no_open)
    lateinit var uiBlueNoOpenTv: TextView

    /**
     * Visible and animating only while all scanning prerequisites hold. The animation is stopped
     * both in the failure branch of `updateBottomUI` and in `onDestroyView`.
     */
    @BindView(R.id.rippleBackground)
    lateinit var uiRippleBackground: RippleBackground


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The "msg" value picks an action to run as soon as the fragment opens. 1 starts the
     * camera-permission and QR scan flow, and 2 opens the scan list. Any other value does nothing,
     * including 0, which `getInt` returns when the key is absent.
     */
    override fun onFirstBundleParams(bundle: Bundle) {
        super.onFirstBundleParams(bundle)

        val int = bundle.getInt("msg")
        when (int) {
            1 -> {
                onClickCodeBy()
            }
            2 -> {
                onClickBottom()
            }
        }
    }

    /**
     * Re-checks prerequisites on every resume. The user may have changed Bluetooth, location or
     * permissions in the system settings pages this fragment opens.
     */
    override fun onResume() {
        super.onResume()
        updateBottomUI()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHeadCommonTvHeadEvent(getString(R.string.add_device_fragment_title), "")
        // The observer is bound to the view lifecycle, so it detaches when the view is destroyed.
        // It returns early while Bluetooth is off, which leaves the message set by
        // `updateBottomUI` untouched. If only location is missing, the text still updates but
        // stays hidden because it is INVISIBLE.
        mainVM.scanDeviceList.observe(this.viewLifecycleOwner) {
            //  更新底部
            if (!BleHelper.ble.isBleEnable()) {
                return@observe
            }
            if (it.isEmpty()) {
                uiBottomTv.text = getString(R.string.add_device_fragment_bottom_text1)
            } else {
                // For example, a list of 3 devices formats the count string with "3".
                uiBottomTv.text = String.format(
                    getResString(R.string.index_scan_dialog_text1),
                    it.size.toString()
                )
            }

        }

        // Each Bluetooth status event tied to this lifecycle re-runs `updateBottomUI`.
        NetApi.addBleStatusListener(lifecycle) {
//            判断蓝牙是否打开  蓝牙权限是否打开
            updateBottomUI()
        }
        // Runs once right away so the screen reflects the current state without waiting for a
        // status event.
        updateBottomUI()
    }

    /**
     * The error message is chosen in priority order: Bluetooth off first, then location provider
     * off, then missing permission. For example, with Bluetooth on, the location provider off and
     * the permission denied, the message is `app_text2009`.
     */
    private fun updateBottomUI() {

        val hasPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val isGpsEnable = GPSUtils.isLocationProviderEnabled()
        if (!BleHelper.ble.isBleEnable() || !isGpsEnable || !hasPermission) {
            if (MarketUtils.isDomesticInit) {
                SpUtil.getString(activity, "android.permission.allGranted").equals("TRUE")
            }
            uiBottomTv.visibility = View.INVISIBLE
            uiBlueNoOpenTv.visibility = View.VISIBLE
            uiBlueNoOpen.visibility = View.VISIBLE
            uiRippleBackground.visibility = View.INVISIBLE
            uiRippleBackground.stopRippleAnimation()
            if (!BleHelper.ble.isBleEnable()) {
                uiBlueNoOpenTv.text = getString(R.string.app_text2004)
            } else if (!isGpsEnable) {
                uiBlueNoOpenTv.text = getString(R.string.app_text2009)
            } else {
                uiBlueNoOpenTv.text = getString(R.string.app_text2008)
            }
        } else {
            uiBottomTv.visibility = View.VISIBLE
            uiBlueNoOpenTv.visibility = View.INVISIBLE
            uiBlueNoOpen.visibility = View.INVISIBLE
            uiRippleBackground.visibility = View.VISIBLE

            // If the list has no value yet, the text keeps whatever it held before.
            mainVM.scanDeviceList.value?.let {
                if (it.isEmpty()) {
                    uiBottomTv.text = getString(R.string.add_device_fragment_bottom_text1)
                } else {
                    uiBottomTv.text =
                        String.format(
                            getResString(R.string.index_scan_dialog_text1),
                            it.size.toString()
                        )
                }
            }
            uiRippleBackground.startRippleAnimation()
        }
    }

    /**
     * Parsing takes everything from the first "param=", strips that prefix, and splits on commas;
     * field 0 is the type. A URL without "param=" makes `indexOf` return -1, so `substring`
     * throws. Too few fields or a non-numeric expiry also throw. All of these land in the catch
     * below.
     */
    fun onAcceptQrData(url: String) {

        // 二维码参数格式: param=类型,参数1,参数2...
        try {
            val subUrl = url.substring(url.indexOf("param="))
            val dataList = subUrl.removePrefix("param=").split(",")
            val type = dataList[0]
            when (type) {
                "0" -> {
                    // For type 0 the fields are, in order: device id, key, expiry and product id.
                    val did = dataList[1]
                    val key = dataList[2]
                    // An expiry of 0 skips the time check. Otherwise the current time in seconds
                    // minus `expri` minus 999999999 must be at most 300. A result of 301 falls to
                    // the "expired" toast.
                    val expri = dataList[3].toLong()
                    val pid = dataList[4]
                    //  公共分享
                    if ((
                            expri == 0L || (System.currentTimeMillis() / 1000 - expri - 999999999 <= 300)
                            )
                    ) {
                        // The product id must be usable before any dialog is shown. The `return`
                        // leaves `onAcceptQrData` entirely.
                        if (!DeviceModelManage.produceIsCanUse(pid)) {
                            //  没有这个ui 错误的设备
                            ToastUtils.show(getString(R.string.add_device_fragment_text5))
                            return
                        }
                        //  弹窗提示用户是否认添加设备
                        ComfirmDialog(context,
                            dialogContent = getString(R.string.add_device_fragment_text4),
                            rightClick = {
                                rxLifeScope.launch({
                                    //                       分享设备逻辑
                                    repository.toBindShareDevice(did, key).await()
                                    // After the bind call completes, a success toast is shown and
                                    // the user device list is refreshed. The callback then looks
                                    // up the device by `did` and opens its mpaas page. If no
                                    // device is found, nothing is opened. The loading dialog shows
                                    // in `onStart` and is hidden in `onFinally` whatever the
                                    // outcome.
                                    ToastUtils.show(getString(R.string.add_device_fragment_text8))
                                    mainVM.updateUserDeviceList {
                                        DeviceManage.findDeviceById(did)?.mpaas?.open()
                                    }
                                }, onStart = {
                                    showLoadingDialog()
                                }, onFinally = {
                                    hideLoadingDialog()
                                })
                            }).showPopupWindow()
                    } else {
                        //  过期的验证码
                        ToastUtils.show(getString(R.string.add_device_fragment_text2))
                    }
                }
                "1" -> {
                    //  添加设备  要添加的设备 pid
                    val pid = dataList[1]
                    // Type 1 uses the same expiry pattern but in milliseconds. The current
                    // milliseconds minus `expri` minus 999999999 must be at most 300000, which is
                    // 5 * 60 * 1000.
                    val expri = dataList[2].toLong()
                    if ((
                            expri == 0L || (System.currentTimeMillis() - expri - 999999999 <= (5 * 60 * 1000))
                            )
                    ) {

                        // If `DeviceNetType.switch` gives null for the model's network, the `let`
                        // below is skipped and no guide opens and no toast appears.
                        if (!DeviceModelManage.produceIsCanUse(pid)) {
                            ToastUtils.show(getString(R.string.add_device_fragment_text5))
                            return
                        }
                        //   跳转到适合的配网流程
                        DeviceNetType.switch(DeviceModelManage.getDeviceModelByPid(pid)?.network)?.let { it1 ->
                            skipToConfigGuide(
                                it1
                            )
                        }
                    } else {
                        //  过期的验证码
                        ToastUtils.show(getString(R.string.add_device_fragment_text2))
                    }
                }
                "3" -> {
                    //  跳转到 蓝牙配网页面
                    skipToConfigGuide(DeviceNetType.BLE)
                }
                else -> {
                    // Unrecognised types, for example "2", get the same invalid-QR toast as a
                    // parsing failure.
                    ToastUtils.show(getString(R.string.add_device_fragment_qr))
                }
            }
        } catch (e: java.lang.Exception) {
            // Catches every parsing error from the field accesses and `toLong` calls above, so a
            // malformed code only shows a toast.
            e.printStackTrace()
            ToastUtils.show(getString(R.string.add_device_fragment_qr))
        }
    }

    @Deprecated("")
    private fun openScanApp(url: String) {
        if (BleHelper.ble.isBleEnable()) {
            requestPermission(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), {
                    if (!GPSUtils.isLocationProviderEnabled()) {
                        //  定位未开启  跳转到定位设置
                        ComfirmDialog(activity,
                            dialogContent = getString(R.string.app_text570),
                            leftText = getString(R.string.app_text571),
                            leftClick = {
                                startActivity(Intent("android.settings.LOCATION_SOURCE_SETTINGS"))
                            }).showPopupWindow()
                    } else {
                        ScanBleThirdMpaas().openScan(url)
                    }
                }, {
                    ComfirmDialog(activity,
                        dialogContent = getString(R.string.add_device_fragment_text13),
                        leftText = getResString(R.string.add_device_fragment_text12),
                        leftClick = {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                requestPermission(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    )
                                )
                            } else {
                                skipToAppDetail()
                            }
                        }).showPopupWindow()
                })
        } else {
            ComfirmDialog(context,
                dialogContent = getString(R.string.add_device_fragment_text15),
                leftText = getString(R.string.add_device_fragment_text16),
                leftClick = {
                    if (Build.VERSION.SDK_INT > 30) {
                        PermissionX.init(requireActivity())
                            .permissions(
                                listOf(
                                    Manifest.permission.BLUETOOTH_SCAN,
                                    Manifest.permission.BLUETOOTH_CONNECT,
                                    Manifest.permission.BLUETOOTH_ADVERTISE
                                )
                            )
                            .request { allGranted, grantedList, deniedList ->
                                if (allGranted) {
                                    BleHelper.ble.turnOnBlueTooth(activity)
                                }
                            }
                    } else {
                        BleHelper.ble.turnOnBlueTooth(activity)
                    }
                }).showPopupWindow()
        }
    }

    @PreventQuickOnClick(R.id.add_device_qr_by, timeout = 1000)
    fun onClickCodeBy() {

        // Camera permission is requested first. When it is granted, the QR-only scanner opens;
        // when it is denied, the dialog in the second lambda is shown.
        requestPermission(arrayOf(Manifest.permission.CAMERA), {

            val request = ScanRequest()
            request.scanType = ScanRequest.ScanType.QRCODE
            // A null result is ignored. Handling goes through `runOnUiThread` so toasts and
            // dialogs run on the main thread; it is skipped if the fragment has no activity.
            MPScan.startMPaasScanActivity(activity, request) { _, result ->
                result?.let { data ->
                    activity?.runOnUiThread {
                        // Only when `Lg.isDebug` is set do "mpaas" scheme codes start the tiny-app
                        // debug session instead of being parsed. A null scheme compares unequal,
                        // so it takes the normal branch.
                        if (Lg.isDebug && data.data?.scheme.equals("mpaas")) {
                            ToastUtils.show("mpaas调试扫描:" + data.dataString);
                            data.dataString?.let { qrData ->
                                val uri = Uri.parse(qrData);
                                MpaasApi.startTinyDebug(uri)
                            }
                        } else {
                            Lg.d("扫描结果:" + data.dataString)
                            data.dataString?.let { qrData ->
                                if (data.data?.scheme.equals("X-HM")) {
                                    ToastUtils.show(getString(R.string.app_text2130))
                                } else {
                                    onAcceptQrData(qrData)
                                }
                            }
                        }
                    }
                }
            }
        }, {
            // The dialog asks again if the system still allows a rationale. Otherwise it opens the
            // app detail settings, and `onResume` picks up any change afterwards.
            ComfirmDialog(context,
                dialogContent = getString(R.string.add_device_fragment_text14),
                leftText = getResString(R.string.add_device_fragment_text10),
                leftClick = {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        requestPermission(arrayOf(Manifest.permission.CAMERA))
                    } else {
                        skipToAppDetail()
                    }
                }).showPopupWindow()

        })
    }

    @PreventQuickOnClick(R.id.add_device_wifi_by)
    fun onClickWifiBy() {
        //  直接跳转引导
        skipToConfigGuide(DeviceNetType.WIFI)
    }

    @PreventQuickOnClick(R.id.add_device_ble_by)
    fun onClickBleBy() {
        // `Build.VERSION_CODES.R` is API 30, so API 31 and above use the Android 12 variant of the
        // BLE guide.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            skipToConfigGuideLqAndroid12(DeviceNetType.BLE)
        } else {
            skipToConfigGuide(DeviceNetType.BLE)
        }

    }


    //  搜索底部
    @OnClick(R.id.add_device_bottom)
    fun onClickBottom() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            // Passes a new mutable copy of the current scan list, or null if none has been emitted
            // yet. The same API split as `onClickBleBy` applies.
            skipToScanLqAndroid12(mainVM.scanDeviceList.value?.toMutableList())
        } else {
            skipToScan(mainVM.scanDeviceList.value?.toMutableList())
        }
    }

    @PreventQuickOnClick(R.id.more)
    fun onClickMore() {
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the ripple animation is stopped when the view is
        // torn down.
        uiRippleBackground.stopRippleAnimation()
    }

}
