/*
 * Runs the firmware update screen for one BLE device: on lazy load it fetches the latest firmware
 * info and fills the version, size and description views. Confirming downloads the firmware into
 * the external cache "update" folder, swaps the info panel for the progress panel, drops the app's
 * BLE link and starts the OTA through BleManager with mOtaCallback. The callback draws progress on
 * the main thread and, on stop, reports the new version to the server, restarts scanning and shows
 * a success dialog. IsCompletePopupShow, set in onDestroyView, silences the reconnect and success
 * handling once the view is gone.
 */
package com.sydanor.app.ui.page.device.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.FirmwareVersionInfoPo
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.alert.AlertDialog
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.common.utils.BgHandler
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.ota.jieli.otanew.BleEventCallback
import com.sydanor.net.lan.ble.ota.jieli.otanew.BleManager
import com.sydanor.net.lan.ble.ota.jieli.otanew.OTAManager
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.util.BluetoothUtil
import com.jieli.jl_bt_ota.util.CHexConver
import com.jieli.jl_bt_ota.util.PreferencesHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rxhttp.toDownload
import rxhttp.wrapper.param.RxHttp

@LayoutId(R.layout.fragment_ble_update)
class BleUpdateFragment : BaseFragment{

    /**
     * Set by the one-argument constructor; after re-creation through the empty constructor it
     * stays unset until onLazyLoad restores it, and reading it earlier throws.
     */
    lateinit var device: SingleBleDevice

    /**
     * Becomes true only in onDestroyView; after that onNeedReconnect returns at once and onStopOTA
     * skips the success dialog.
     */
    var IsCompletePopupShow = false

    /**
     * Null until the request in onLazyLoad finishes; its download URL, version and size feed the
     * later steps.
     */
    var firmwareVersionInfoPo: FirmwareVersionInfoPo?=null

    /**
     * Used when the system re-creates the fragment, so device must come back from saved state.
     */
    constructor()
    constructor(device: SingleBleDevice){
        this.device = device
    }

    @BindView(R.id.ble_update_version)
    lateinit var uiVersion: TextView

    @BindView(R.id.ble_update_size)
    lateinit var uiSize: TextView

    @BindView(R.id.ble_update_desc)
    lateinit var uiDesc: TextView

    @BindView(R.id.update_info)
    lateinit var uiInfoCon: ViewGroup

    @BindView(R.id.update_progress)
    lateinit var uiProgressCon: ViewGroup

    @BindView(R.id.update_progress_version)
    lateinit var uiProgressVersion: TextView

    @BindView(R.id.update_progress_tv)
    lateinit var uiProgressTv: TextView

    @BindView(R.id.update_progress_warn)
    lateinit var uiProgressWarn: TextView

    @BindView(R.id.update_progress_seekbar)
    lateinit var uiProgress: ProgressBar

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id is saved; onLazyLoad looks it up again in DeviceManage.
        outState.putString("deviceId", device.deviceId)
    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        // The device is replaced only when the id is found and maps to a SingleBleDevice;
        // otherwise the constructor's value stays.
        instanceState?.let {
            DeviceManage.findDeviceById(it.getString("deviceId"))?.let {
                if (it is SingleBleDevice) device = it
            }
        }

        setHeadCommonTvHeadEvent(getString(R.string.wifi_update_fragment_title), null)

        rxLifeScope.launch(
            {
                repository.getFirmwareVerInfo(device.produceId!!).await().let {
                    uiVersion.text = String.format(getString(R.string.wifi_update_fragment_text2), it.firmwareVersion)
                    // Bytes shown as kilobytes with two decimals, e.g. 2048 gives "2.00kb".
                    uiSize.text = String.format("%.2fkb", it.fileSize / 1024f)
                    uiDesc.text = if (it.desc.isNullOrBlank()) getString(R.string.wifi_update_fragment_text4) else it.desc
                    firmwareVersionInfoPo = it
                    uiProgressVersion.text = String.format(getString(R.string.app_text129), it.firmwareVersion)
                }
            },
            onStart = { showLoadingDialog() },
            onFinally = { hideLoadingDialog() }
        )
    }

    @PreventQuickOnClick(R.id.ble_update_confirm)
    fun onClickConfirm() {
        // The right button starts the update; the download only begins after the user confirms.
        ComfirmDialog(
            context,
            dialogTitle = getString(R.string.wifi_update_fragment_text3),
            dialogContent = getString(R.string.wifi_update_fragment_text1),
            leftText = getString(R.string.app_text1040),
            rightClick = {
                val baseDir = (context?.externalCacheDir?.absolutePath) + "/update"

                rxLifeScope.launch(
                    {
                        // await suspends until the file is fully written and yields its local
                        // path.
                        val firmwarePath = RxHttp.get(firmwareVersionInfoPo?.downloadUrl)
                            .toDownload(baseDir)
                            .await()

                        uiInfoCon.visibility = View.GONE
                        uiProgressCon.visibility = View.VISIBLE

                        // The app's own connection is closed before BleManager opens its OTA link
                        // to the same address.
                        BleHelper.getBle().disconnect(device!!.bleDevice)
                        // Registered before the OTA starts so mConnStatus tracks connection
                        // changes during the upgrade.
                        BleManager.getInstance().registerBleEventCallback(mBleEventCallback)

                        BleManager.getInstance().StartJlOta(device!!.bleDevice?.bleAddress, firmwarePath, mOtaCallback)
                    },
                    { it.printStackTrace() },
                    { showLoadingDialog(backCallback = { activity?.finish() }) },
                    { hideLoadingDialog() }
                )
            }
        ).showPopupWindow()
    }

    val mBleEventCallback: BleEventCallback = object : BleEventCallback() {
        override fun onBleConnection(bluetoothDevice: BluetoothDevice, status: Int) {
            // The raw status is mapped through OTAManager.changeConnectStatus before it is stored.
            mConnStatus = OTAManager.changeConnectStatus(status)
        }
    }

    var mConnStatus = 0

    private var mPkgSize = 0

    val progressLv = MutableLiveData<Int>()

    /**
     * 信息监听回调
     */
    private val mOtaCallback: IUpgradeCallback = object : IUpgradeCallback {
        override fun onStartOTA() {
            Log.e("JL_OTA", "onStartOTA:onStartOTA ")
        }

        override fun onNeedReconnect(devAddr: String) {
            // Returns unless the view is still alive and the preference "use_custom_reconnect_way"
            // is true; it defaults to false.
            if (IsCompletePopupShow || !PreferencesHelper.getSharedPreferences(activity as Context?)
                    .getBoolean("use_custom_reconnect_way", false))
                return
            // Reconnect target is the device address with its last byte incremented by one
            val addr = BluetoothUtil.addressCovertToByteArray(devAddr)
            val count = addr.size
            // The last address byte is raised by one, e.g. an address ending in 1F becomes one
            // ending in 20.
            val devAddrCount = CHexConver.byteToInt(addr[count - 1]) + 1
            addr[count - 1] = CHexConver.intToByte(devAddrCount)
            val otheAddress = BluetoothUtil.hexDataCovetToAddress(addr)
            // OTAManager gets the raised address while BleManager keeps the original one.
            OTAManager.getInstance().setReconnectAddr(otheAddress)
            BleManager.getInstance().setReconnectDevAddr(devAddr)
        }

        override fun onProgress(type: Int, progress: Float) {
            // Rounds to the nearest whole percent: 42.6 plus 0.5 is 43.1, which gives 43.
            val progan = (progress + 0.5).toInt()
            val ii = firmwareVersionInfoPo?.let { it.fileSize.toFloat() / 1000 }

            // The views are touched only on the main dispatcher.
            viewScope.launch(Dispatchers.Main) {
                uiProgress.progress = progan
                uiProgressTv.text = "$progan% / 100%"
            }
        }

        override fun onStopOTA() {
            viewScope.launch(Dispatchers.Main) {
                // The version report runs in its own coroutine; the steps below do not wait for
                // it.
                rxLifeScope.launch({
                    repository
                        .toUpdateFirmwareVerInfo(device.deviceId!!, firmwareVersionInfoPo!!.firmwareVersion)
                        .await()
                })
            }


            // Clearing the flag here keeps onDestroyView from disconnecting and reconnecting
            // again.
            device.isOtaing = false
            BleHelper.getBle().disconnect(device!!.bleDevice)
            BleHelper.startScan()

            // Skipped once the view is destroyed, so no dialog is shown on a dead fragment.
            if (!IsCompletePopupShow) {
                firmwareVersionInfoPo?.firmwareVersion?.let {
                    device.firmwareVersion = it
                }
                this@BleUpdateFragment.showUpdateSuccess()
            }
        }

        override fun onCancelOTA() {
        }

        override fun onError(baseError: BaseError) {
        }
    }

    /**
     * The dialog ignores back presses and outside taps, so its button, which closes the activity,
     * is the only way out.
     */
    fun showUpdateSuccess() {
        firmwareVersionInfoPo?.let {
            device.firmwareVersion = it.firmwareVersion
        }

        AlertDialog(
            context,
            dialogContent = getString(R.string.app_text130),
            rightText = getString(R.string.app_text131),
            btnClick = { activity?.finish() }
        ).apply {
            setBackPressEnable(false)

            setOutSideDismiss(false)
        }.showPopupWindow()
    }

    fun showUpdateFail() {
        AlertDialog(
            context,
            dialogContent = getString(R.string.app_text132),
            btnClick = { }
        ).showPopupWindow()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Set before the device checks so any OTA callback arriving later sees the view as gone.
        IsCompletePopupShow= true
        device?.let {
            // If the OTA is still marked as running when leaving, the flag is cleared, the link is
            // dropped, and a reconnect by macAddress is posted 1000 ms later.
            if (it.isOtaing) {
                it.isOtaing = false
                BleHelper.getBle().disconnect(it.bleDevice)
                BgHandler.handler.postDelayed({ BleHelper.connect(it.macAddress) },1000)
            }
        }
    }

}
