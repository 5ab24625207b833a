/*
 * Models one BLE device: it tracks the device's online state from BLE callbacks, builds protocol
 * commands as hex strings and queues them on NetApi's BLE sender. Each command builder returns a
 * hex string, reqCmdToBlePkg turns it into packages, and a BleLockMessage or BleRetryMessage
 * carries them to the device. Notified data is assembled by a package parser and dispatched.
 * Results come back through the listener registered in onCreate, which sets isOnline, checkOpen
 * and isConfigSuccess. A change to isOnline passes through setCheckOnlineStatus into checkOnline,
 * which notifies observers only on a real change. onCreate needs a non-null deviceId.
 */
package com.sydanor.net.device.impl

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import cn.com.heaton.blelibrary.ble.callback.BleReadRssiCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.sydanor.common.utils.BgHandler
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.BleConstant
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.BleWrapperCallback2
import com.sydanor.net.lan.ble.message.BleLockMessage
import com.sydanor.net.lan.ble.message.BleRetryMessage
import com.sydanor.net.lan.ble.message.abs.BaseBleMessage
import com.sydanor.net.lan.ble.parser.BleAssemblyPkgParser
import com.sydanor.net.lan.ble.parser.BleCmdResultBuildParser
import com.sydanor.net.lan.ble.parser.BlePackageOrderConfusionExecption
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.parser.CRC8VerifyException
import com.sydanor.net.lan.ble.pojo.BleCmd2Or3Or10Result
import com.sydanor.net.lan.ble.pojo.BlePackage
import com.sydanor.net.lan.ble.deviceId
import com.sydanor.net.lan.ble.setEnableNotify
import com.sydanor.net.utils.KeyUtils

open class SingleBleDevice : Device(), BleWrapperCallback2 {
    open var bleIsEnable = true
    var connectTimeTag: Long = 0
    /**
     * Reads return isOnline, while the setter compares against its own stored field, so observers
     * are notified only when the pushed value differs from the last one pushed.
     */
    override var checkOnline: Int = 0
        get() = isOnline
        internal set(value) {
            if (value != field) { // 值变化时，再通知，减少通知
                field = value
                // Observers receive deviceId on onlineHandler, not on the BLE callback thread that
                // changed the state.
                onlineHandler.post { onlineObverse.notifyObservers(deviceId) }
            }
        }
    override val deviceNetType: DeviceNetType = DeviceNetType.BLE

    /**
     * Every write also goes through setCheckOnlineStatus, so subclasses can change how the online
     * state reaches checkOnline.
     */
    var isOnline: Int = 0
        set(value) {
            field = value
            setCheckOnlineStatus(value)
        }
    override var firmwareVersion: String? = null // 固件版本

    var isConfigSuccess = false
    /**
     * Set true by a notify success or any received characteristic change, and false after each
     * notify failure.
     */
    var isNotifySuccess = false
        internal set(value) {
            field = value
        }
    var isDiscoveryService = false

    /**
     * Holds partial frames across onChanged calls until a full message is assembled, so it must be
     * reset after each message or error.
     */
    private val bleAssemblyPkgParser by lazy { BleAssemblyPkgParser() }
    /**
     * The getter never returns the stored value; each read looks the device up again in BleHelper
     * by macAddress, so assignments here do not change what is read back.
     */
    var bleDevice: BleDevice? = null
        get() = getBleDevice()

    /**
     * Counts notify failures in a row; onNotifySuccess resets it to zero.
     */
    var notifyFailCount: Int = 0

    /**
     * 设备mac，未设置时由deviceId推算
     */
    override var macAddress: String? = null
        get() {
            // Derived from deviceId on first read and cached once non-null; a deviceId shorter
            // than 12 characters leaves it null, so it is derived again on the next read.
            if (field == null) {
                field = getMacAddressByDeviceId()
            }
            return field
        }
        set

    /**
     * 获取设备实时信号强度
     * */
    override fun getRssi(rssiCallback: (rssi: Int) -> Unit) {
        try {
            // rssi is stored and the callback invoked only on success; exceptions thrown by
            // readRssi are printed and the callback is not called.
            BleHelper.ble.readRssi(getBleDevice(), object : BleReadRssiCallback<BleDevice>() {
                override fun onReadRssiSuccess(device: BleDevice, rssi: Int) {
                    super.onReadRssiSuccess(device, rssi)
                    this@SingleBleDevice.rssi = rssi
                    rssiCallback.invoke(rssi)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @JvmName("bleDeviceSet")
    fun setBleDevice(device: BleDevice?) {
        bleDevice = device
    }

    @JvmName("bleDeviceOf")
    fun getBleDevice(): BleDevice? {
        // Also stamps deviceId onto the found BleDevice, so later dispatch code can map it back to
        // this device.
        if (macAddress.isNullOrEmpty()) return null
        val bleDevidce = BleHelper.getBleDevice(macAddress)
        if (bleDevidce != null) {
            bleDevidce.deviceId = deviceId
            return bleDevidce
        }
        return null
    }

    // 取deviceId末尾12位，按字节倒序拼成mac
    private fun getMacAddressByDeviceId(): String? {
        val deviceId = deviceId ?: return null
        if (deviceId.length < 12) return null
        val builder = StringBuilder()
        // Walks the last 12 characters from the end in pairs, reversing byte order: a deviceId
        // ending in a1b2c3d4e5f6 gives F6:E5:D4:C3:B2:A1.
        for (index in deviceId.length - 1 downTo deviceId.length - 12 step 2) {
            builder.append("" + deviceId[index - 1] + deviceId[index] + ":")
        }
        return builder.toString().removeSuffix(":").uppercase()
    }

    // 查询设备信息：0004 + 当前时间戳
    fun getBleToDeviceSearchDeviceInfoCmd0(): String {
        // The seconds timestamp is written as 8 hex digits after the 0004 prefix, then adjusted to
        // 34 hex digits.
        return Conversion.adjustWidthBaseStr(
            "0004" + Conversion.intToHexStrLit((System.currentTimeMillis() / 1000).toInt(), 8), 34)
    }

    /**
     * 配网校验指令，ssid 用0x01填充
     * */
    open fun getBleToDeviceSendConfigNetInfoCmd1Verify(openId: String, passwd: String = "", bssid: String = "", lat: Int = 0, lng: Int = 0, deviceKey: String = this.deviceKey ?: KeyUtils.createDeviceKey(), configDomain: String? = null): String {
        // Builds the same layout as getBleToDeviceSendConfigNetInfoCmd1, but the ssid is always 32
        // bytes of 0x01 rather than the real network name.
        val builder = StringBuilder()
        builder.append("01")
        // The passed field widths (32 ssid, 64 password, 6 bssid, 10 key, 33 openId, 4 lat, 4 lng)
        // add up to 153 bytes, which is 0x99; the optional 10-byte domain raises it to 163, which
        // is 0xa3.
        val lstr = if (configDomain != null) {
            "a3"
        } else {
            "99"
        }
        builder.append(Conversion.intToHexStr(lstr.toInt(16), 2)) // length
        //ssid ,用0x01替代
        val ssidStr = "0101010101010101010101010101010101010101010101010101010101010101"
        builder.append(ssidStr)
        //passwd
        val passwdStr = Conversion.adjustWidthBaseStr(Conversion.bytes2StrHex(passwd.toByteArray()), 128)
        builder.append(passwdStr)
        //bssid
        val bssidStr = bssid.replace(":", "").let { if (it.isEmpty()) "000000000000" else it }
        builder.append(bssidStr)
        //deviceKey (20)
        val deviceKeyStr = Conversion.adjustWidthBaseStr(Conversion.strToStrHex(deviceKey), 20)
        builder.append(deviceKeyStr)
        //openId
        val openIdStr = Conversion.adjustWidthBaseStr(Conversion.strToStrHex(openId), 66)
        builder.append(openIdStr)
        //lat  4byte，固定填0
        val latStr = Conversion.intToHexStrLit(0, 8)
        builder.append(latStr)
        val lngLr = Conversion.intToHexStrLit(0, 8)
        builder.append(lngLr)
        if (configDomain != null) {
            val domainStr = Conversion.adjustWidthBaseStr(Conversion.strToStrHex(configDomain), 20)
            builder.append(domainStr)
        }
        return builder.toString()
    }

    // 配网指令
    open fun getBleToDeviceSendConfigNetInfoCmd1(openId: String, ssid: String = "", passwd: String = "", bssid: String = "", lat: Int = 0, lng: Int = 0, deviceKey: String = this.deviceKey ?: KeyUtils.createDeviceKey(), configDomain: String? = null): String {
        val builder = StringBuilder()
        builder.append("01")
        // Length byte as in the verify command: 0x99 without a domain, 0xa3 with its extra 10
        // bytes.
        val cmd = if (configDomain != null) {
            "a3"
        } else {
            "99"
        }
        builder.append(Conversion.intToHexStr(cmd.toInt(16), 2))
        //ssid
        val ssidStr = if (ssid.isEmpty()) "0202020202020202020202020202020202020202020202020202020202020202" else Conversion.adjustWidthBaseStr(Conversion.bytes2StrHex(ssid.toByteArray()), 64)
        builder.append(ssidStr)
        //passwd
        val passwdStr = Conversion.adjustWidthBaseStr(Conversion.bytes2StrHex(passwd.toByteArray()), 128)
        builder.append(passwdStr)
        //bssid
        val bssidStr = bssid.replace(":", "").let { if (it.isEmpty()) "000000000000" else it }
        builder.append(bssidStr)
        //deviceKey (20)
        val deviceKeyStr = Conversion.adjustWidthBaseStr(Conversion.strToStrHex(deviceKey), 20)
        builder.append(deviceKeyStr)
        //openId
        val openIdStr = Conversion.adjustWidthBaseStr(Conversion.strToStrHex(openId), 66)
        builder.append(openIdStr)
        //lat  4byte，固定填0
        val latStr = Conversion.intToHexStrLit(0, 8)
        builder.append(latStr)

        val lng = Conversion.intToHexStrLit(0, 8)
        builder.append(lng)
        if (configDomain != null) {
            val domainStr = Conversion.adjustWidthBaseStr(Conversion.strToStrHex(configDomain), 20)
            builder.append(domainStr)
        }
        return builder.toString()
    }

    // 查询属性：02 + 个数 + 属性id
    fun getBleToDeviceSearchDeviceInfoCmd2(msg: String): String {
        // Example: {"attr":[1]} gives 020101. If a cast or number parse fails, whatever was
        // appended up to that point is returned, possibly an empty string.
        val builder = StringBuilder()
        try {
            val reqObj = JSON.parseObject(msg)
            val propertys = reqObj.getJSONArray("attr")
            builder.append("02")
            builder.append(Conversion.intToHexStr(propertys.size, 2))
            propertys.forEach { builder.append(Conversion.intToHexStr(it as Int, 2)) }
        } catch (e: ClassCastException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
        return builder.toString()
    }

    /**
     * 下发属性控制
     * */
    fun getBleToDeviceSetDevicePropertyCmd3(msg: String): String {
        // Each entry of the data object becomes its own 03 record: 03, a length byte, the
        // attribute id byte, then the value bytes. The length counts the id byte plus the value
        // bytes.
        val builder = StringBuilder()
        try {
            val reqObj = JSON.parse(JSON.parseObject(msg).getString("data"))
            (reqObj as Map<String, Any?>).entries.forEach {
                // JSON keys are attribute ids and must parse as decimal integers, or a
                // NumberFormatException ends the loop.
                val value = Pair(it.key.toInt(), it.value)
                var valueStr = ""
                var length = 0
                when (value.second) {
                    is Int -> {
                        // Ints use the fewest bytes that hold them: for {"1":255}, one value byte
                        // gives 03 02 01 ff; for 300, two bytes are used.
                        length = getIntByteSize(value.second as Int)
                        valueStr = Conversion.intToHexStr(value.first, 2) + Conversion.intToHexStrLit(value.second as Int, length * 2)
                    }
                    is String -> {

                        // With protocol 01 a string is taken as hex already and copied as is;
                        // otherwise its bytes are hex-encoded.
                        if (deviceProtocol == "01") {
                            valueStr = value.second as String
                            length = valueStr.length / 2
                            valueStr = Conversion.intToHexStr(value.first, 2) + valueStr

                        } else {
                            val bytes = (value.second as String).toByteArray()
                            valueStr = Conversion.bytes2StrHex(bytes)
                            length = bytes.size
                            valueStr = Conversion.intToHexStr(value.first, 2) + valueStr
                        }
                    }
                    is JSONArray -> {
                        // Each array element must be an Int and is written as one byte, so the
                        // length is the element count.
                        length = (value.second as JSONArray).size
                        valueStr = Conversion.intToHexStr(value.first, 2)
                        (0 until (value.second as JSONArray).size).map {
                            valueStr += Conversion.intToHexStr((value.second as JSONArray)[it] as Int, 2)
                        }
                    }
                    else -> {
                        // Values of other types produce a record with only 03 and a length of 1
                        // and no attribute id.
                        valueStr = ""
                        length = 0
                    }
                }
                // Adds the attribute id byte to the value length.
                length += 1
                builder.append("03" + Conversion.intToHexStr(length, 2) + valueStr)
            }
        } catch (e: ClassCastException) {
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }

        return builder.toString()
    }

    private fun getIntByteSize(value: Int): Int {
        // Checked in ascending order, so each value gets the first width that fits.
        return when {
            value <= 255 -> {
                1
            }
            value <= 65535 -> {
                2
            }
            value <= 16777215 -> {
                3
            }
            value <= 4294967295L -> {
                4
            }
            else -> {
                0
            }
        }
    }


    private fun getCmd5(subBytes: ByteArray): String {
        return ""
    }

    fun getBleToDeviceOTAUpgradeCmd5(bytes: ByteArray, maxSendSize: Int = 251): List<String> {
        // Ceiling division: 600 bytes with chunks of 251 gives 3 commands, the last carrying 98
        // bytes; 502 bytes gives 2 full chunks; an empty array gives none.
        val cmdSize = (bytes.size + maxSendSize - 1) / maxSendSize
        val lastBufferSize = bytes.size % maxSendSize
        val list = ArrayList<String>(cmdSize)
        for (index in 0 until cmdSize) {
            // Only a short final chunk is cut to lastBufferSize; full chunks take the else path.
            if (index == cmdSize - 1 && lastBufferSize != 0) {
                list.add(getCmd5(bytes.copyOfRange(index * maxSendSize, index * maxSendSize + lastBufferSize)))
            } else try {
                val array = bytes.copyOfRange(index * maxSendSize, index * maxSendSize + maxSendSize)
                list.add(getCmd5(array))
            } catch (e: ArrayIndexOutOfBoundsException) {
                e.printStackTrace()
                break
            }
        }
        return list
    }

    // 心跳指令
    fun getBleKeepHeartCmd8(sn: Int = (System.currentTimeMillis() / 1000).toInt()): String {
        // The sn is written as 8 hex digits after the 0804 prefix; by default it is the current
        // time in seconds.
        return "0804" + Conversion.intToHexStrLit(sn, 8)
    }

    // 恢复出厂指令
    fun getBleToDeviceRestoreFactoryCmd4(): String {
        return "040101"
    }

    override fun letDeviceOff() {
        // Sets attribute 1 to 0 through a property control command; letDeviceOn uses 255.
        NetApi.getBleSender()?.sendMessage(BleLockMessage(reqCmdToBlePkg(getBleToDeviceSetDevicePropertyCmd3("{\"data\":{\"1\":0},\"attr\":[1]}")), getBleDevice()))
    }

    override fun letDeviceOn() {
        NetApi.getBleSender()?.sendMessage(BleLockMessage(reqCmdToBlePkg(getBleToDeviceSetDevicePropertyCmd3("{\"data\":{\"1\":255},\"attr\":[1]}")), getBleDevice()))
    }

    override fun onNotifySuccess(bleDevice: BleDevice?) {
        super.onNotifySuccess(bleDevice)
        isOnline = 1
        notifyFailCount = 0
        isNotifySuccess = true
    }

    override fun onNotifyFailed(bleDevice: BleDevice?, failedCode: Int) {
        super.onNotifyFailed(bleDevice, failedCode)
        // Notify is enabled again after failures 1 to 5; from the sixth failure in a row it stays
        // off until a success resets the count.
        notifyFailCount++
        if (notifyFailCount < 6) {
            BleHelper.enableNotify(bleDevice, true)
        }
        isNotifySuccess = false
    }

    override fun onConnectionChanged(bleDevice: BleDevice?) {
        super.onConnectionChanged(bleDevice)
        // A reconnect cancels any pending offline check, so short drops do not flip the state.
        if (bleDevice?.isConnected == true) {
            isOnline = 1
            onlineStatusHandle.removeCallbacksAndMessages(null)
        } else {
            // Going offline waits 2 s and is skipped if the device has reconnected by then;
            // earlier pending checks are dropped so only the latest one runs.
            isOnChanged = false
            onlineStatusHandle.removeCallbacksAndMessages(null)
            onlineStatusHandle.postDelayed({
                if (!(bleDevice?.isConnected == true)) {
                    isOnline = 0
                }
            }, 2000)
        }
    }

    override fun onConnectFailed(bleDevice: BleDevice?, errorCode: Int) {
        super.onConnectFailed(bleDevice, errorCode)
        isOnline = 0
    }

    override fun onServicesDiscovered(bleDevice: BleDevice?, gatt: BluetoothGatt?) {
        super.onServicesDiscovered(bleDevice, gatt)
        val ser = gatt?.getService(BleConstant.UUID_SERVICE)
        // Only devices that expose BleConstant.UUID_SERVICE are marked online and stored.
        if (ser != null) {
            isOnline = 1
            isDiscoveryService = true
            this.bleDevice = bleDevice
            // After 3 s the online notification is sent, and device data is requested again if
            // configuration has not yet been confirmed.
            BgHandler.handler.postDelayed({
                handOnlineNotify()
                if (isConfigSuccess.not()) {
                    updateDeviceData()
                }
            }, 3000L)

        }
    }

    override fun onReady(device: BleDevice?) {
        super.onReady(device)
        updateDeviceData()
    }

    /**
     * Each request goes out as its own message on the shared sender, with the command numbers 0, 1
     * and 3 passed alongside.
     */
    protected open fun updateDeviceData() {
        // 查询设备信息
        val infoPkgs = reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd0())
        // Sends three requests in order: device info (0), config verify (1, retried), then
        // attribute 1 (3). deviceKey must not be null here.
        NetApi.getBleSender()?.sendMessage(BleLockMessage(infoPkgs, getBleDevice(), 0))

        // 发送配网校验指令
        val verifyPkgs = reqCmdToBlePkg(getBleToDeviceSendConfigNetInfoCmd1Verify(token, deviceKey = deviceKey!!))
        // Empty callbacks: the verify outcome is handled by the result listener registered in
        // onCreate, not here.
        NetApi.getBleSender()?.sendMessage(BleRetryMessage(verifyPkgs, getBleDevice(), 1, successCallback = {}, failCallback = {}))

        // 发送获取属性指令
        val attrPkgs = reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd2("{\"attr\":[1]}"))
        NetApi.getBleSender()?.sendMessage(BleLockMessage(attrPkgs, getBleDevice(), 3))
    }

    override fun onChanged(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
        super.onChanged(device, characteristic)
        isNotifySuccess = true
        isOnline = 1
        // Lets the delayed offline check know that data has arrived.
        isOnChanged = true
        characteristic?.value?.let {
            try {
                // hasNext returning false means the last package of a message has arrived; the
                // assembled data is then parsed and dispatched, and the parser is reset for the
                // next message.
                if (!bleAssemblyPkgParser.hasNext(BlePackage.respDataToPkg(Conversion.bytes2StrHex(it)))) {
                    bleAssemblyPkgParser.getData()?.apply { BleCmdResultBuildParser.parseAndDispatcher(getBleDevice(), this, deviceProtocol) }
                    bleAssemblyPkgParser.destory()
                }

            } catch (e: CRC8VerifyException) {
                e.printStackTrace()
                bleAssemblyPkgParser.destory()
            } catch (execption: BlePackageOrderConfusionExecption) {
                execption.printStackTrace()
                bleAssemblyPkgParser.destory()
            } catch (e: Exception) {
                e.printStackTrace()
                bleAssemblyPkgParser.destory()
            }
        }
    }

    override fun sendOtaMessage(url: String, fsize: Int, sv: String) {
    }

    private var isOnChanged = false
    private val onlineStatusHandle by lazy { BgHandler.newHandler }

    private var scanPkgParser: BleScanPkgParser? = null
    override fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {
        super.onLeScan(device, rssi, scanRecord)
        bleDevice = device
        this.rssi = rssi
        scanPkgParser = BleScanPkgParser.parse(scanRecord)
        // Prefers the address of the device already known to BleHelper and falls back to the
        // scanned device.
        scanPkgParser?.deviceMacByAndroid = (getBleDevice() ?: device)?.bleAddress.toString()

        // Advert data fills deviceId and produceId only when they are still empty; known values
        // are kept.
        if (deviceId.isNullOrEmpty()) {
            deviceId = scanPkgParser?.deviceId
        }
        if (produceId.isNullOrEmpty()) {
            produceId = scanPkgParser?.productId
        }
    }

    /**
     * 蓝牙开关动作
     * */
    override fun bluetoothOff() {
        super.bluetoothOff()
        isOnline = 0
        // Cleared so that the next connection runs the full data request again.
        isConfigSuccess = false
        onlineStatusHandle.removeCallbacksAndMessages(null)
    }

    /**
     * 释放设备
     * */
    override fun unbind() {
        super.unbind()
        // Sends the restore factory command, 040101, and disconnects only once the send reports
        // success.
        NetApi.getBleSender()?.sendMessage(BleLockMessage(reqCmdToBlePkg(getBleToDeviceRestoreFactoryCmd4()), getBleDevice(), 4, successCallback = {
            BleHelper.ble.disconnect(getBleDevice())
        }))
    }

    override fun refresh() {
        // Drops pending main-thread work before refreshing.
        mainHandler.removeCallbacksAndMessages(null)
        getBleDevice()?.let { it.setEnableNotify(false) }
        // Connected and not configured: the full update sequence runs; connected and configured:
        // only attribute 1 is queried; not connected: a connection is started by mac.
        if (getBleDevice()?.isConnected == true) {
            if (isConfigSuccess.not()) {
                updateDeviceData()
            } else {
                NetApi.getBleSender()?.sendMessage(BleLockMessage(reqCmdToBlePkg(getBleToDeviceSearchDeviceInfoCmd2("{\"attr\":[1]}")), getBleDevice(), 3))
            }
        } else {
            BleHelper.connect(macAddress)
        }
    }


    override fun onCreate() {
        super.onCreate()
        // Results are filtered by deviceId, which must be non-null here. Any result marks the
        // device online.
        NetApi.addBleCmdResultListener(lifecycle, deviceId!!) { cmd, result, device ->
            device as SingleBleDevice
            device.isOnline = 1
            if (BleConstant.CMD_FILTER_DEVICE_INFO.contains(cmd)) { // 获取属性结果
                (result as BleCmd2Or3Or10Result).propertys?.apply {
                    // Attribute 1 holds the on/off value; only Int values are stored in checkOpen.
                    val obj = this["1"]
                    if (obj is Int) {
                        device.checkOpen = obj
                    }
                }
            } else when (cmd) {
                1 -> { // 配网校验结果
                    // res 0 means configured. res 2 also disconnects and sets connectTimeTag to 90
                    // s from now.
                    if (result.res == 0) {
                        device.isConfigSuccess = true
                    } else {
                        device.isConfigSuccess = false
                        if (result.res == 2) {
                            connectTimeTag = System.currentTimeMillis() + 90000
                            BleHelper.ble.disconnect(BleHelper.getBleDevice(macAddress))
                        }
                    }
                }
            }

        }
        val bleDevice = BleHelper.getBleDevice(macAddress)
        // An already connected device is queried at once; the 4 s delayed check below repeats the
        // request if configuration still has not been confirmed.
        if (bleDevice?.isConnected == true) {
            updateDeviceData()
        }
        // 延时检查，未配置成功则重新获取
        BgHandler.handler.postDelayed({
            if (isConfigSuccess.not()) {
                updateDeviceData()
            }
        }, 4000L)
    }

    override fun onDestory() {
        super.onDestory()
        BleHelper.clearConnectEvent(macAddress)
        // Connect events are cleared at once, but the disconnect happens 1.5 s later, on
        // BgHandler.
        BgHandler.handler.postDelayed({
            BleHelper.ble.disconnect(getBleDevice())
        }, 1500)

    }

    override fun sendMessage(data: String, sn: String) {
        super.sendMessage(data, sn)
        // Raw command hex from the caller is sent as a locked message with no command number.
        NetApi.getBleSender()?.sendMessage(BleLockMessage(reqCmdToBlePkg(data), getBleDevice()))
    }

    /**
     * Open so subclasses can change how isOnline is mapped to checkOnline; the default passes it
     * through unchanged.
     */
    protected open fun setCheckOnlineStatus(value: Int) {
        checkOnline = value
    }


}
