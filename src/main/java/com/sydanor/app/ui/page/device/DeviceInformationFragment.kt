/*
 * Shows one device's id, firmware version and signal strength, and offers a firmware upgrade when
 * the server holds a newer version. onViewCreated restores the device from its saved id, registers
 * a server-message listener and requests the signal strength. onResume fetches the server's
 * firmware info and sets compareVersions, which gates the click that opens the BLE or Wi-Fi update
 * page. Signal strength comes from a LAN device lookup, from a server reply handled by
 * serverSendMeesageGetRssi, or from a Bluetooth callback, and the callback paths post their text
 * update to the main thread.
 */
package com.sydanor.app.ui.page.device

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.alibaba.fastjson.JSONObject
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.device.ble.BleUpdateFragment
import com.sydanor.app.ui.page.device.wifi.WifiUpdateFragment
import com.sydanor.common.utils.ClipboardUtils
import com.sydanor.net.api.NetApi
import com.sydanor.net.api.abs.sendMessage
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@LayoutId(R.layout.fragment_device_information)
class DeviceInformationFragment : BaseVmFragment {

    @BindView(R.id.tv_firmware_version)
    lateinit var tvFirmwareVersion: TextView

    @BindView(R.id.tv_firmware_upgrade_prompt)
    lateinit var tvFirmwareUpgradePrompt: TextView

    @BindView(R.id.cl_version)
    lateinit var uiVersion: ConstraintLayout

    @BindView(R.id.tv_updated_version)
    lateinit var tv_updated_version: TextView

    @BindView(R.id.tv_content)
    lateinit var tvContent: TextView

    @BindView(R.id.cl_content)
    lateinit var uiContent: ConstraintLayout

    @BindView(R.id.tv_device_id)
    lateinit var tvDeviceId: TextView

    @BindView(R.id.tv_signal_strength)
    lateinit var tvSignalStrength: TextView

    /**
     * Set by the one-argument constructor, or restored in onViewCreated from the saved id; it
     * stays uninitialized when the fragment is rebuilt through the no-argument constructor and the
     * id is not found.
     */
    private lateinit var device: Device

    //服务器固件版本是否高于设备固件版本
    var compareVersions = false

    constructor(device: Device) {
        this.device = device
    }

    /**
     * Used when the fragment is recreated without a device; the device then comes only from the
     * saved instance state.
     */
    constructor()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This id is the key that onViewCreated passes to DeviceManage.findDeviceById after
        // recreation.
        outState.putString("deviceId", device.deviceId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the saved id is not found, device keeps whatever value it already has; a recreated
        // page whose device is gone closes.
        if (instanceState != null) {
            DeviceManage.findDeviceById(instanceState!!.getString("deviceId"))?.let {
                device = it
            }
        }
        if (!::device.isInitialized) {
            activity?.finish()
            return
        }
        setHeadCommonTvHeadEvent(getString(R.string.app_text1030), null)

        // Replies carrying signal strength are handled by serverSendMeesageGetRssi; it is
        // registered before getRssi sends its request below.
        NetApi.addServerSendMessageToClientListener2(lifecycle, serverSendMeesageGetRssi)

        tvDeviceId.text = device.deviceId

        tvFirmwareVersion.text = device.firmwareVersion
        getRssi()
    }

    override fun onResume() {
        super.onResume()
        if (!::device.isInitialized) return

        // Re-read on every resume, so a version changed while the user was on an update page shows
        // on return.
        tvFirmwareVersion.text = device.firmwareVersion

        rxLifeScope.launch({
            // A null produceId throws here, ending the block before any view is changed.
            val produceId: String = device.produceId!!
            val po = repository.getFirmwareVerInfo(produceId).await()
            tv_updated_version.text =
                getString(R.string.app_text122) + " : " + po.firmwareVersion
            tvContent.text = if (po.desc.isNullOrBlank()) {
                getString(R.string.wifi_update_fragment_text4)
            } else {
                po.desc
            }

            // 获取设备固件版本和服务器固件版本比较
            val device_ver = getFwVerCode(device.firmwareVersion)
            val server_ver = getFwVerCode(po.firmwareVersion)
            // Example: device "1.2.3" gives 10203 and server "1.3.0" gives 10300, so diff_ver is
            // 97 and the upgrade views are shown. An unparsable device version gives -1, so any
            // valid server version counts as newer.
            val diff_ver = server_ver - device_ver

            if (diff_ver > 0) {
                compareVersions = true
                tvFirmwareUpgradePrompt.visibility = View.VISIBLE
                uiContent.visibility = View.VISIBLE
                uiVersion.visibility = View.VISIBLE
            } else {
                compareVersions = false
                tvFirmwareUpgradePrompt.visibility = View.GONE
                uiContent.visibility = View.GONE
                uiVersion.visibility = View.GONE
            }

        }, onStart = {
            showLoadingDialog()
        }, onFinally = {
            hideLoadingDialog()
        })
    }

    @PreventQuickOnClick(R.id.cl_version)
    fun onClickFirmwareVersion() {

        // Does nothing until onResume has found a newer server version.
        if (compareVersions) {
            // Network "01" takes the Bluetooth update path, which opens only for a
            // SingleBleDevice; any other network value opens the Wi-Fi update page.
            if (device.network.toString() == "01") {
                if (device is SingleBleDevice) {
                    SkipUtils.skip(BleUpdateFragment(device as SingleBleDevice))
                }
            } else {
                SkipUtils.skip(WifiUpdateFragment(device))
            }
        }
    }

    @PreventQuickOnClick(R.id.tv_device_id)
    fun onClickCopyDevID() {
        ClipboardUtils.copyText(device.deviceId)
        ToastUtils.show(getString(R.string.user_info_fragment_text8))
    }

    /**
     * Method Description: Get Device firmware version code
     *
     * @param devFwVer firmware version in the form "x.y.z"
     * @return int DevFwVerCode, or -1 if the version is missing or not in three parts
     */
    private fun getFwVerCode(devFwVer: String?): Int {
        if (devFwVer == null) {
            return -1
        }

        //1.分割版本号
        val ss = devFwVer.split(".").toTypedArray()

        if (ss.size != 3) {
            return -1
        }

        //2：转整数
        val a = ss[0].toInt()
        // A part that is not a whole number, such as "3b", makes toInt throw
        // NumberFormatException.
        val b = ss[1].toInt()
        val c = ss[2].toInt()

        //3：计算
        return (a * 10000) + (b * 100) + c
    }

    /**
     * Handles a server message whose "message" value is a JSON object; only cmd 0 with a "msg"
     * object holding an integer "rssi" updates the text, and any other message is ignored.
     */
    var serverSendMeesageGetRssi: (msg0: Map<String, String>) -> Unit = { it ->
        val message = it["message"]
        message?.let {
            val json = JSONObject.parseObject(message)
            val cmd = json.getInteger("cmd")
            json?.let {
                val msg = it.getJSONObject("msg")
                msg?.let {
                    if (cmd != null && cmd == 0) {
                        // The text change is posted to the main thread, since this listener's
                        // calling thread is not assumed.
                        viewScope.launch(Dispatchers.Main) {
                            msg.getInteger("rssi")?.let {
                                tvSignalStrength.text = it.toString()
                            }
                        }
                    }
                }
            }
        }
    }


    fun getRssi() {
        // When the device is reachable on the LAN, its cached rssi is shown directly; if
        // getLanUdpDevice returns null, the text becomes "null".
        if (NetApi.lanCanFindDevice(device.deviceId.toString())) {
            val lanUdpDevice = NetApi.getLanUdpDevice(device.deviceId.toString())
            tvSignalStrength.text = lanUdpDevice?.rssi.toString()
            
        } else {
            // Builds the payload {"attr":[0]}, which is sent to the server as the signal-strength
            // request.
            val list: List<Int> = listOf(0)

            val attrjson = JSONObject()
            attrjson.put("attr", list)
            val attrmsg = attrjson.toString()
            // A Wi-Fi-only device gets just the server request; its answer arrives through
            // serverSendMeesageGetRssi.
            if (device is SingleWifiDevice) {
                NetApi.getNetTcpSender()?.let {
                    it.sendMessage(device.getToServerPublish(0, attrmsg), (device as SingleWifiDevice).serverTcpIpAddress, device.port)
                }
            } else if (device is WifiBleDevice) {
                //向服务器发送信号强度指令
                NetApi.getNetTcpSender()?.let {
                    // A Wi-Fi-and-Bluetooth device gets both the server request and a direct
                    // Bluetooth reading, so whichever result comes last sets the text.
                    it.sendMessage(device.getToServerPublish(0, attrmsg), (device as WifiBleDevice).serverTcpIpAddress, device.port)
                }
                //获取蓝牙信号强度
                (device as SingleBleDevice).getRssi(fun(rssi: Int) {
                    // The Bluetooth callback's thread is not assumed, so the update is posted to
                    // the main thread.
                    viewScope.launch(Dispatchers.Main) {
                        tvSignalStrength.text = rssi.toString()
                    }
                })
            } else if (device is SingleBleDevice) {
                //获取蓝牙信号强度
                (device as SingleBleDevice).getRssi(fun(rssi: Int) {
                    // A Bluetooth-only device gets just the direct reading, posted to the main
                    // thread the same way.
                    viewScope.launch(Dispatchers.Main) {
                        tvSignalStrength.text = rssi.toString()
                    }
                })
            }
        }
    }
}
