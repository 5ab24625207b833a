/*
 * Connects a mini-program page to native Bluetooth LE for one third-party device. Calls from the
 * page arrive as H5Event handlers that read a "data" object and drive BleHelper or NetApi. Scan,
 * connection, GATT and system-status events come back as {type, desc, data} JSON sent to the page
 * on the BLE_NATIVETOJS_CALLJSMPAASBLE channel. onCreate registers per-MAC and lifecycle-bound
 * listeners, and onDestory removes the per-MAC ones. Two pieces of state are shared across
 * handlers: currentDevice, which binding can replace, and isSendScanInfo, which the scan command
 * sets to gate the forwarding of discovered devices.
 */
package com.sydanor.app.lib.mpaas

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import cn.com.heaton.blelibrary.ble.callback.BleReadRssiCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.alibaba.fastjson.JSONObject
import com.alipay.mobile.h5container.api.H5BridgeContext
import com.alipay.mobile.h5container.api.H5Event
import com.sydanor.app.AppParams
import com.sydanor.app.init.AppInit
import com.sydanor.app.lib.mpaas.abs.ThirdMpaas
import com.sydanor.app.lib.mpaas.cnav.DeviceMpaasTitleView
import com.sydanor.app.lib.repository.cache.BleThirdDeviceCache
import com.sydanor.app.lib.repository.setBleThirdDevice
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.getServiceJsonArr
import com.sydanor.app.lib.utils.mpaas
import com.sydanor.app.ui.page.device.ThirdBleDeviceDetailsFragment
import com.sydanor.common.utils.ActivityUtils
import com.sydanor.common.utils.convert.BeanConvert
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.third.BleThirdDevice
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.BleWrapperCallback2
import com.sydanor.net.lan.ble.message.BleCommonLockMessage
import com.sydanor.tiny.mpaas.api.MpaasApi
import com.sydanor.tiny.mpaas.channel.MpaasChannel
import com.sydanor.tiny.mpaas.view.nav.BaseAbsTitleView

import java.util.UUID

/**
 * Wraps one BleThirdDevice and hands it to ThirdMpaas; all page-facing behaviour lives in the
 * inner channel created below.
 */
open class BleThirdMpaas(bleThirdDevice: BleThirdDevice) :
    ThirdMpaas(bleThirdDevice) {
    /**
     * Created when the object is constructed. Because the channel is an inner class, it reads and
     * writes this instance's currentDevice rather than a copy.
     */
    override val channelImpl: MpaasChannel = BleThirdMpaasChannel()

    /**
     * Starts as the constructor's device and is replaced by onThirdDeviceSaveDevice after binding.
     * onCreate, onDestory and the title-bar edit listener each read whatever value it holds at the
     * moment they run.
     */
    var currentDevice: BleThirdDevice = bleThirdDevice

    /**
     * Acts both as the page's message channel and as the BLE callback target, so GATT events for a
     * registered MAC arrive in the overrides below and are forwarded to the page.
     */
    protected open inner class BleThirdMpaasChannel : ThirdMpaasChannel(), BleWrapperCallback2 {

        /**
         * Records the MAC that onCreate registered. If binding later swaps currentDevice for one
         * with another MAC, onDestory can still remove the original registration, which would
         * otherwise stay attached to this channel.
         */
        private var registeredMac: String? = null

        override fun onCreate() {
            super.onCreate()
            // With a null MAC no per-device callback is registered, so connection, GATT and MTU
            // events never reach this channel. System status, scan status and discovery listeners
            // are still added.
            currentDevice.macAddress?.let {
                registeredMac = it
                NetApi.addBleCallbackListener(it, this)
            }
            // These listeners take the channel's lifecycle instead of a MAC. They are bound to
            // that lifecycle, which is why onDestory does not remove them explicitly.
            NetApi.addBleStatusListener(lifecycle) { isOpend ->
                if (isOpend) {
                    bluetoothOn()
                } else {
                    bluetoothOff()
                }
            }
            // Forwards every change in scan state as type 2014, with the boolean under the key
            // "isScaning".
            NetApi.addBleScanStatusListener(lifecycle) {
                sendMessageToTiny(
                    getNativeToJsData(
                        2014,
                        "Ble_NativeToJs_ScanStatusCallback",
                        JSONObject().fluentPut("isScaning", it)
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
            }
            // Forwards a discovery only while the page has a scan running (isSendScanInfo) and
            // only if the device reports a name, so unnamed advertisers are dropped. The raw
            // advertisement bytes are sent as a hex string, and a missing address becomes "".
            NetApi.addThirdDiscovertyBleDeviceListener(lifecycle) { bleDevice, rssi, boardcast ->
                if (bleDevice?.bleName != null && isSendScanInfo) {
                    // 发现设备
                    sendMessageToTiny(
                        getNativeToJsData(
                            2013,
                            "Ble_NativeToJs_ScanCallback",
                            JSONObject().fluentPut("mac", bleDevice?.bleAddress ?: "")
                                .fluentPut("boardcast", Conversion.bytes2StrHex(boardcast))
                                .fluentPut("rssi", rssi)
                                .fluentPut("name", bleDevice.bleName ?: "")
                        ),
                        MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                    )
                }
            }
        }

        /**
         * Type 2006 is shared with bluetoothOff; the page tells them apart by systemBleStatus,
         * which is 1 here and 2 there.
         */
        override fun bluetoothOn() {
            super.bluetoothOn()
            sendMessageToTiny(
                getNativeToJsData(
                    2006,
                    "Ble_NativeToJs_SystemBleStatusChange",
                    JSONObject().fluentPut("systemBleStatus", 1)
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        /**
         * When currentDevice was not replaced, both removals target the same MAC. Only the current
         * MAC also has its pending library callbacks cancelled.
         */
        override fun onDestory() {
            super.onDestory()
            registeredMac?.let {
                NetApi.rmBleCallbackListener(it)
            }
            currentDevice.macAddress?.let {
                NetApi.rmBleCallbackListener(it)
                BleHelper.ble.cancelCallback(it)
            }
        }

        override fun onConnectionChanged(device: BleDevice?) {
            super.onConnectionChanged(device)
            // 1 已连接, 3 连接中, 2 未连接
            var connecting = 1
            // isConnected is tested before isConnecting, so a device reporting both is sent as 1.
            // A null device falls through to 2 and its mac is sent as null. The initial value 1 is
            // always overwritten.
            if (device?.isConnected == true) {
                connecting = 1
            } else if (device?.isConnecting == true) {
                connecting = 3
            } else {
                connecting = 2
            }
            sendMessageToTiny(
                getNativeToJsData(
                    2007,
                    "Ble_NativeToJs_ConnectStatusChange",
                    JSONObject().fluentPut("connectStatus", connecting)
                        .fluentPut("mac", device?.bleAddress)
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        /**
         * Passes the library's error code through unchanged, so the page must interpret it.
         */
        override fun onConnectFailed(device: BleDevice?, errorCode: Int) {
            super.onConnectFailed(device, errorCode)
            sendMessageToTiny(
                getNativeToJsData(
                    2012,
                    "Ble_NativeToJs_ConnectFail",
                    JSONObject().fluentPut("mac", device?.bleAddress)
                        .fluentPut("errorCode", errorCode)
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        /**
         * The service list comes from the same getServiceJsonArr builder used by onBleGetServices
         * (type 2009). The page therefore gets the same shape both unprompted after discovery and
         * on request.
         */
        override fun onServicesDiscovered(device: BleDevice?, gatt: BluetoothGatt?) {
            super.onServicesDiscovered(device, gatt)
            sendMessageToTiny(
                getNativeToJsData(
                    2008,
                    "Ble_NativeToJs_DiscoveredService",
                    JSONObject().fluentPut("mac", device?.bleAddress)
                        .fluentPut(
                            "services",
                            getServiceJsonArr(device?.bleAddress)
                        )
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        override fun onChanged(
            device: BleDevice?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onChanged(device, characteristic)
            // A characteristic with a null value sends nothing. Otherwise the bytes are sent as
            // hex under "pkg", together with the characteristic UUID and its service UUID, so the
            // page can tell which subscription fired.
            characteristic?.value?.run {
                val value = Conversion.bytes2StrHex(this)
                sendMessageToTiny(
                    getNativeToJsData(
                        2000,
                        "Ble_NativeToJs_OnWriteCharacteristicChanged",
                        JSONObject().fluentPut("pkg", value).fluentPut(
                            "chacUuid",
                            characteristic.uuid.toString()
                        ).fluentPut(
                            "mac", device?.bleAddress
                        ).fluentPut(
                            "serviceUuid",
                            characteristic.service.uuid.toString()
                        )
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
            }
        }

        override fun onReadSuccess(
            device: BleDevice?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            super.onReadSuccess(device, characteristic)
            // Uses the same payload layout as the notification handler above, under type 2001.
            // This is where results of onBleReadCharacteristic arrive, since that request passes
            // no callback of its own.
            characteristic?.value?.run {
                val value = Conversion.bytes2StrHex(this)

                sendMessageToTiny(
                    getNativeToJsData(
                        2001,
                        "Ble_NativeToJs_OnReadCharacteristic",
                        JSONObject().fluentPut("pkg", value).fluentPut(
                            "chacUuid",
                            characteristic.uuid.toString()
                        ).fluentPut(
                            "mac", device?.bleAddress
                        ).fluentPut(
                            "serviceUuid",
                            characteristic.service.uuid.toString()
                        )
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
            }
        }

        override fun onDescReadSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {
            super.onDescReadSuccess(device, descriptor)
            // Walks from the descriptor up to its characteristic and service, so the page receives
            // all three UUIDs. Reads started by onBleReadDescriptor report here as type 2002.
            descriptor?.value?.let { value ->
                val datas = Conversion.bytes2StrHex(value)
                sendMessageToTiny(
                    getNativeToJsData(
                        2002,
                        "Ble_NativeToJs_OnReadDescriptor",
                        JSONObject()
                            .fluentPut("pkg", datas)
                            .fluentPut("mac", device?.bleAddress)
                            .fluentPut("descUuid", descriptor.uuid.toString())
                            .fluentPut("chacUuid", descriptor.characteristic.uuid.toString())
                            .fluentPut(
                                "serviceUuid",
                                descriptor.characteristic.service.uuid.toString()
                            )
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
            }
        }

        override fun onMtuChanged(device: BleDevice?, mtu: Int, status: Int) {
            super.onMtuChanged(device, mtu, status)
            // The new MTU is forwarded whatever the status argument is, and the status itself is
            // not sent to the page.
            sendMessageToTiny(
                getNativeToJsData(
                    2005,
                    "Ble_NativeToJs_OnMtuChanged",
                    JSONObject().fluentPut("mtu", mtu)
                        .fluentPut("mac", device?.bleAddress)
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }

        /**
         * 系统蓝牙关闭
         */
        override fun bluetoothOff() {
            // The base handling runs first, then the page is told systemBleStatus 2.
            super.bluetoothOff()
            sendMessageToTiny(
                getNativeToJsData(
                    2006,
                    "Ble_NativeToJs_SystemBleStatusChange",
                    JSONObject().fluentPut("systemBleStatus", 2)
                ),
                MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
            )
        }


        // 第三方设备绑定后的回调
        override fun onThirdDeviceSaveDevice(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            // Nothing happens if "data" is missing or BleThirdDeviceCache.createDevice returns
            // null. Otherwise the cached record is stamped with the current user and saved to the
            // repository. Its fields are then copied into a fresh BleThirdDevice (the copy
            // callback ignores every field) and registered with DeviceManage. Finally
            // currentDevice is switched, which changes what the edit listener opens. The per-MAC
            // callback added in onCreate is not re-registered for the new device.
            super.onThirdDeviceSaveDevice(h5Event, h5BridgeContext, jsonObject)
            h5Event.param.getJSONObject("data")?.let { data ->
                BleThirdDeviceCache.createDevice(
                    data.toJSONString()
                )?.let {
                    it.apply {
                        userId = AppParams.userId
                    }
                    repository.setBleThirdDevice(it)
                    val thirdDevice =
                        BleThirdDevice()
                    BeanConvert().assign(
                        thirdDevice,
                        it
                    ) { _, _, _ -> }
                    DeviceManage.addDevice(thirdDevice)
                    currentDevice = thirdDevice
                }
            }
        }


        /**
         * Written only by onBleStartScan and read by the discovery listener. It is false until the
         * page explicitly starts a scan.
         */
        var isSendScanInfo = false

        // 开始扫描设备
        override fun onBleStartScan(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            // A missing "timeout" defaults to 20000 ms. On start, any running scan is stopped
            // first so that a new timeout takes effect; on stop, forwarding is switched off before
            // the scan ends.
            h5Event.param.getJSONObject("data")?.let {
                val isStart = it.getBoolean("enable")
                val timeout =
                    it.getLong("timeout") ?: 20000L
                if (isStart) {
                    isSendScanInfo = true
                    BleHelper.stopScan()
                    BleHelper.startScan(timeout)
                } else {
                    isSendScanInfo = false
                    BleHelper.stopScan()
                }
            }
        }

        // 连接设备 mac 超时时间
        override fun onBleConnect(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            // No reply is sent here. The outcome reaches the page through onConnectionChanged or
            // onConnectFailed, and only for a MAC registered as a callback target.
            h5Event.param.getJSONObject("data")?.let {
                BleHelper.connect(
                    it.getString("mac"),
                    timeout = it.getLong("timeout"),
                    type = 0
                )
            }
        }

        //断开设备连接 mac
        override fun onBleDisConnect(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            // A missing mac does nothing. The device is looked up by BleHelper.getBleDevice before
            // being handed to the library's disconnect.
            h5Event.param.getJSONObject("data")?.let { data ->
                data.getString("mac")?.let {
                    BleHelper.ble.disconnect(BleHelper.getBleDevice(it))
                }
            }
        }

        //读取设备信息 mac
        override fun onBleDeviceGetInfo(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            // Answered at once from the library's device cache instead of by a BLE call. An
            // unknown MAC yields empty strings and connectStatus 2, using the same 1/3/2 mapping
            // as onConnectionChanged.
            h5Event.param.getJSONObject("data")?.let { data ->
                val mac = data.getString("mac")
                val bleDevice = BleHelper.ble.getBleDevice(mac)
                val connect =
                    if (bleDevice?.isConnected == true) {
                        1
                    } else {
                        if (bleDevice?.isConnecting == true) {
                            3
                        } else {
                            2
                        }
                    }
                // Sent through MpaasApi.currentChannel, not through this channel, so the reply
                // goes to whichever page channel is current at that moment.
                MpaasApi.currentChannel?.sendMessageToTiny(
                    getNativeToJsData(
                        2010,
                        "Ble_NativeToJs_DeviceGetInfo",
                        JSONObject()
                            .fluentPut("bleAlias", bleDevice?.bleAlias ?: "")
                            .fluentPut("bleName", bleDevice?.bleName ?: "")
                            .fluentPut("broadcastData", bleDevice?.scanRecord ?: "")
                            .fluentPut("connectStatus", connect)
                            .fluentPut("macAddress", bleDevice?.bleAddress ?: "")
                    ),
                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
            }
        }

        //写入数据 mac 包 服务uuid 特征uuid sn timeout
        override fun onBleWriteCharacteristic(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            // "pkgs" is a list of packet strings handed to BleCommonLockMessage as one message.
            // "mtu" is read but its value is discarded. The sn is passed through so each status
            // reply can be matched to its request.
            h5Event.param.getJSONObject("data")?.let { data ->
                val mac = data.getString("mac")
                val chacUuid = data.getString("chacUuid")
                val serviceUuid = data.getString("serviceUuid")
                val pkgs = data.getJSONArray("pkgs")
                val sn = data.getString("sn")
                data.getInteger("mtu")
                val timeout = data.getInteger("timeout")
                val needFaq = data.getBoolean("needFaq")
                val device = BleHelper.ble.getBleDevice(mac)
                // If NetApi.bleSender is null, nothing is written and the page gets no status.
                NetApi.bleSender?.sendMessage(
                    BleCommonLockMessage(
                        pkgs.toJavaList<String>(String::class.java),
                        device,
                        serviceUuid,
                        chacUuid, sn, timeout, {
                            // The first lambda reports status 0 and the second status 1, both as
                            // type 2003 echoing sn, mac and UUIDs. Replies are sent only when
                            // needFaq is explicitly true; false or a missing flag keeps the write
                            // silent.
                            if (needFaq == true) {
                                MpaasApi.currentChannel?.sendMessageToTiny(
                                    getNativeToJsData(
                                        2003,
                                        "Ble_NativeToJs_OnPkgsWriteStatusCallback",
                                        JSONObject()
                                            .fluentPut("sn", it)
                                            .fluentPut("chacUuid", chacUuid)
                                            .fluentPut("mac", mac)
                                            .fluentPut("serviceUuid", serviceUuid)
                                            .fluentPut("status", 0)
                                    ),
                                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                                )
                            }
                        }, {
                            if (needFaq == true) {
                                MpaasApi.currentChannel?.sendMessageToTiny(
                                    getNativeToJsData(
                                        2003,
                                        "Ble_NativeToJs_OnPkgsWriteStatusCallback",
                                        JSONObject()
                                            .fluentPut("sn", it)
                                            .fluentPut("chacUuid", chacUuid)
                                            .fluentPut("mac", mac)
                                            .fluentPut("serviceUuid", serviceUuid)
                                            .fluentPut("status", 1)
                                    ),
                                    MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                                )
                            }
                        }
                    )
                )
            }
        }

        // 读取指定描述 chacuuid、descUuid、serviceUuid
        override fun onBleReadDescriptor(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            h5Event.param.getJSONObject("data")?.let { data ->
                val mac = data.getString("mac")
                val chacUuid = data.getString("chacUuid")
                val serviceUuid = data.getString("serviceUuid")
                val descUuid = data.getString("descUuid")
                // UUID.fromString rejects a malformed or absent UUID string with an exception, and
                // no read is issued. The callback is null, so the value arrives through
                // onDescReadSuccess.
                BleHelper.ble.readDesByUuid(
                    BleHelper.ble.getBleDevice(mac),
                    UUID.fromString(serviceUuid),
                    UUID.fromString(chacUuid),
                    UUID.fromString(descUuid),
                    null
                )
            }
        }

        // 读取指定特征
        override fun onBleReadCharacteristic(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            h5Event.param.getJSONObject("data")?.let { data ->
                val mac = data.getString("mac")
                val chacUuid = data.getString("chacUuid")
                val serviceUuid = data.getString("serviceUuid")
                // As with descriptors, no callback is passed; the result comes back through
                // onReadSuccess as type 2001.
                BleHelper.ble.readByUuid(
                    BleHelper.ble.getBleDevice(mac),
                    UUID.fromString(serviceUuid),
                    UUID.fromString(chacUuid),
                    null
                )
            }
        }

        // 使能蓝牙通知(mac,notifyUuid,serviceUuid,enable)
        override fun onBleSetNotify(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            h5Event.param.getJSONObject("data")?.let { data ->
                val mac = data.getString("mac")
                val notifyUuid = data.getString("notifyUuid")
                val serviceUuid = data.getString("serviceUuid")
                val enable = data.getBoolean("enable")
                // Once enabled, incoming values are delivered through onChanged as type 2000. The
                // same call with enable false turns the subscription off.
                BleHelper.enableNotify(
                    BleHelper.ble.getBleDevice(mac),
                    enable,
                    UUID.fromString(serviceUuid),
                    UUID.fromString(notifyUuid)
                )
            }
        }

        // 获取服务
        override fun onBleGetServices(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            h5Event.param.getJSONObject("data")?.let {
                val mac = it.getString("mac")
                // Built from the services already cached for the MAC; this handler starts no new
                // discovery.
                MpaasApi.currentChannel?.sendMessageToTiny(
                    getNativeToJsData(
                        2009,
                        "Ble_NativeToJs_GetServices",
                        JSONObject().fluentPut("mac", mac).fluentPut(
                            "services",
                            getServiceJsonArr(mac)
                        )
                    ), MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                )
            }
        }

        //读取rssi mac
        override fun onBleGetRssi(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            h5Event.param.getJSONObject("data")?.let {
                val mac = it.getString("mac")
                // Only success is reported, as type 2004, so a failed RSSI read leaves the page
                // with no reply.
                BleHelper.ble.readRssi(
                    BleHelper.getBleDevice(mac), object : BleReadRssiCallback<BleDevice>() {
                        override fun onReadRssiSuccess(bleDaddrevice: BleDevice?, rssi: Int) {
                            super.onReadRssiSuccess(bleDaddrevice, rssi)
                            MpaasApi.currentChannel?.sendMessageToTiny(
                                getNativeToJsData(
                                    2004,
                                    "Ble_NativeToJs_OnReadRssiCallback",
                                    JSONObject().fluentPut("mac", bleDaddrevice?.bleAddress)
                                        .fluentPut("rssi", rssi)
                                ), MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                            )
                        }
                    }
                )
            }
        }

        // mtu 修改 mac size
        override fun onBleSetMtu(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            h5Event.param.getJSONObject("data")?.let { data ->
                val mac = data.getString("mac")
                val size = data.getInteger("size")
                // Takes the MAC string directly with no callback; the negotiated value is reported
                // by onMtuChanged.
                BleHelper.ble.setMTU(mac, size, null)
            }
        }

        // 系统蓝牙开关变更
        override fun onBleChangeSystemBlueStatus(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            h5Event.param.getJSONObject("data")?.run {
                if (getBoolean("enable")) {
                    // Turning Bluetooth on is started from the top activity. The resulting state
                    // change is reported by the status listener from onCreate (type 2006), not by
                    // a reply here.
                    BleHelper.ble.turnOnBlueTooth(ActivityUtils.getTopActivity())
                } else {
                    BleHelper.ble.turnOffBlueTooth()
                }
            }
        }

        // 获取系统蓝牙开关状态
        override fun onBleGetSystemBlueStatus(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            // fluentPut returns the same object, so the let block always runs and type 2011 is
            // sent with the scan and enabled flags read at call time.
            JSONObject()
                .fluentPut("isScaning", BleHelper.ble.isScanning)
                .fluentPut("isOpen", BleHelper.ble.isBleEnable)
                ?.let {
                    MpaasApi.currentChannel?.sendMessageToTiny(
                        getNativeToJsData(
                            2011,
                            "Ble_NativeToJs_GetSystemBlueStatus",
                            it
                        ),
                        MpaasChannel.BLE_NATIVETOJS_CALLJSMPAASBLE
                    )
                }
        }

        // 直接open一个tiny应用
        override fun onOpenTiny(
            h5Event: H5Event,
            h5BridgeContext: H5BridgeContext,
            jsonObject: JSONObject
        ) {
            // An unknown deviceId does nothing. Params are joined in the map's iteration order
            // with the trailing "&" removed, e.g. {a:1, b:"x"} becomes "a=1&b=x". Values are not
            // URL-encoded, and null or empty params give "". The target device's own mpaas opens
            // the URL.
            super.onOpenTiny(h5Event, h5BridgeContext, jsonObject)
            h5Event.param.getJSONObject("data")?.apply {
                val deviceId = getString("deviceId")
                val mpaas = getString("mpaasUrl")
                val params = getJSONObject("params")

                DeviceManage.findDeviceContainThirdById(deviceId)?.let {
                    val paramStr = StringBuffer()
                    params?.entries?.forEach {
                        paramStr.append("${it.key}=${it.value}&")
                    }
                    val query = paramStr.removeSuffix("&").toString()
                    it.mpaas?.open(mpaas, query)
                }
            }
        }


        /**
         * Every message to the page uses this envelope. For example, type 2005 with {mtu:185, mac}
         * becomes {"type":2005,"desc":"Ble_NativeToJs_OnMtuChanged","data":{"mtu":185,"mac":...}}.
         */
        fun getNativeToJsData(type: Int, desc: String, data: JSONObject): JSONObject {
            return JSONObject().fluentPut("type", type)
                .fluentPut("desc", desc)
                .fluentPut("data", data)
        }

        override fun getCustomTitleNav(): BaseAbsTitleView {
            // The title bar takes the application context, device and the edit listener below;
            // editing is wired only through that listener.
            return DeviceMpaasTitleView(
                AppInit.context, device, onClickEditListener
            )
        }

        /**
         * currentDevice is read when the click happens rather than when the listener is built, so
         * after binding it opens the details page for the newly saved device.
         */
        val onClickEditListener: () -> Unit = {
            SkipUtils.skip(ThirdBleDeviceDetailsFragment(currentDevice))
        }

    }

}
