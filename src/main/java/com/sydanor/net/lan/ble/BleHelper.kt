package com.sydanor.net.lan.ble

import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.status.BleScanListenerManage

/**
 * bleMac与deviceId映射表<bleAddress, deviceId>
 */
val bleDeviceMacToIds = mutableMapOf<String, String?>()


/**
 * 映射表<deviceId, bleAddress>
 */
val bleDeviceIdToMacs = mutableMapOf<String, String>()

/**
 * note：_BleNotify扩展方法_
 */
val bleNotifySign = mutableMapOf<BleDevice, Boolean>()
/**
 * A device that was never flagged reads as false.
 */
fun BleDevice.getEnableNotify() =
    bleNotifySign[this] ?: false

fun BleDevice.setEnableNotify(enable: Boolean) {
    bleNotifySign.put(this, enable)
}

/**
 * 蓝牙连接重连
 * 扩展方法
 */

private val connectRetryCount = mutableMapOf<String, Int>()

/**
 * Counted per bleAddress, not per object; an address that was never set reads 0.
 */
var BleDevice.retryCount: Int
    get() {
        return connectRetryCount.get(this.bleAddress) ?: 0
    }
    set(value) {
        connectRetryCount.put(this.bleAddress, value)
    }


/**
 * 扩展属性
 */
var BleDevice.deviceId : String?
    get() {
        // While still unresolved, this retries the latest scan record on every read and caches the
        // id once found.
        if (bleDeviceMacToIds[this.bleAddress] == null) {
            bleDeviceMacToIds[this.bleAddress] = (
                    BleScanListenerManage.scanRecords[this.bleAddress] as BleScanPkgParser?
            )?.deviceId
        }
        return bleDeviceMacToIds[this.bleAddress]
    }
    set(value) {
        bleDeviceMacToIds[this.bleAddress] = value
        // A null value leaves bleDeviceIdToMacs unchanged.
        value?.let {
            bleDeviceIdToMacs[value] = this.bleAddress
        }
    }
