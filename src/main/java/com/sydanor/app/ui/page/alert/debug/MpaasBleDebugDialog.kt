/*
 * Debug dialog that opens a third-party BLE mini-program for a device given by MAC address, app id
 * and BLE name. The entered values and the checkbox state are persisted in MMKV and restored the
 * next time the dialog opens. On confirm, it either opens the mini-program right away or first
 * connects over BLE. When it connects first, the opening happens in a connection callback.
 */
package com.sydanor.app.ui.page.alert.debug

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import app.sydanor.app.R
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.sydanor.app.lib.mpaas.BleThirdMpaas
import com.sydanor.app.lib.mpaas.ScanBleThirdMpaas
import com.sydanor.app.lib.mpaas.abs.Mpaas
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.common.utils.tryCatch
import com.sydanor.net.device.impl.third.BleThirdDevice
import com.sydanor.net.lan.ble.BleHelper
import com.hjq.toast.ToastUtils
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@LayoutId(R.layout.dialog_mpaas_ble_debug)
class MpaasBleDebugDialog(private val fragment: BaseFragment) : BaseDialog(fragment) {

    @BindView(R.id.mpaas_mac)
    lateinit var mpaas_mac: EditText

    @BindView(R.id.mpaas_url)
    lateinit var mpaas_url: EditText

    @BindView(R.id.mpaas_ble_name)
    lateinit var mpaas_ble_name: EditText

    @BindView(R.id.open_type_cb)
    lateinit var open_type_cb: CheckBox

    var boardcast = "0201060502E0FFE7FE0BFFB13788A0C0230401149F0B084C45442D323130353331"

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        // The stored values from the last confirm are restored here; the given defaults apply on
        // first use.
        mpaas_mac.setText(MMKV.defaultMMKV()?.getString("debug_mpaas_mac", ""))
        mpaas_url.setText(MMKV.defaultMMKV()?.getString("debug_mpaas_url", "YOUR_MPAAS_APP_ID"))
        mpaas_ble_name.setText(MMKV.defaultMMKV()?.getString("debug_mpaas_ble_name", "LED_210531"))
        // The checkbox's current state is the fallback when nothing is stored; false is used if
        // MMKV is unavailable.
        open_type_cb.isChecked = MMKV.defaultMMKV()?.getBoolean("debug_mpaas_isCheck", open_type_cb.isChecked) ?: false
    }

    @OnClick(R.id.mpaas_confirm)
    fun onConfirm() {
        val mpaas_mac = mpaas_mac.text.toString().trim()
        val mpaas_url = mpaas_url.text.toString().trim()
        val ble_name = mpaas_ble_name.text.toString().trim()
        // All three fields are required; if any is blank, nothing is saved or opened.
        if (mpaas_mac.isBlank() || mpaas_url.isBlank() || ble_name.isBlank()) {
            ToastUtils.show("不能为空")
            return
        }
        MMKV.defaultMMKV()?.putBoolean("debug_mpaas_isCheck", open_type_cb.isChecked)
        MMKV.defaultMMKV()?.putString("debug_mpaas_mac", mpaas_mac)
        MMKV.defaultMMKV()?.putString("debug_mpaas_url", mpaas_url)
        MMKV.defaultMMKV()?.putString("debug_mpaas_ble_name", ble_name)

        // 1 = connected, 2 = not connected, 3 = connecting
        val dev = BleHelper.ble.getBleDevice(mpaas_mac)
        // Stays 2 both when no device is known for this MAC and when it is neither connected nor
        // connecting.
        var connectState = 2
        if (dev != null) {
            if (dev.isConnected) {
                connectState = 1
            } else if (dev.isConnecting) {
                connectState = 3
            }
        }
        val device = BleThirdDevice()
        device.deviceId = "63100651aabbccdd2230"
        device.macAddress = mpaas_mac
        // Opens at once when the checkbox is unchecked or the device is already connected.
        // Otherwise it connects first, even when the state is 3.
        if (!open_type_cb.isChecked || connectState == 1) {
            // This exact app id selects the scan variant, which takes no device.
            if (mpaas_url == "YOUR_SCAN_MPAAS_APP_ID") {
                ScanBleThirdMpaas().open()
            } else {
                BleThirdMpaas(device).open(mpaas_url)
            }
            dismiss()
        } else {
            // The dialog stays open here; the callback opens the mini-program and dismisses the
            // dialog once connected.
            BleHelper.ble.connect(mpaas_mac, callback)
        }
    }

    @OnClick(R.id.mpaas_cancel)
    fun onCancel() {
        dismiss()
    }


    /**
     * Reacts only to a connected device, switching to Main because it reads the EditTexts and
     * dismisses. The field texts are read when the connection happens, not at confirm.
     */
    val callback: BleConnectCallback<BleDevice> = object : BleConnectCallback<BleDevice>() {
        override fun onConnectionChanged(device: BleDevice?) {
            if (device != null && device.isConnected) {
                GlobalScope.launch(Dispatchers.Main) {
                    tryCatch {
                        val thirdDevice = BleThirdDevice()
                        thirdDevice.deviceId = "63100651aabbccdd2230"
                        thirdDevice.macAddress = device?.bleAddress
                        val mpaas_mac = mpaas_mac.text.toString().trim()
                        val url = mpaas_url.text.toString().trim()

                        // This replaces the bleAddress set above with the MAC typed in the field.
                        thirdDevice.macAddress = mpaas_mac
                        if (url == "YOUR_SCAN_MPAAS_APP_ID") {
                            ScanBleThirdMpaas().open()
                        } else {
                            BleThirdMpaas(thirdDevice).open(url)
                        }
                        dismiss()
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback instance passed to connect is handed to cancelCallback when the dialog is
        // destroyed.
        BleHelper.ble.cancelCallback(callback)
    }
}
