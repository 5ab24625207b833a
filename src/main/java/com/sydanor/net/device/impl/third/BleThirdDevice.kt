/*
 * A BLE third-party device whose MAC is recovered from the tail of its device id. That MAC feeds
 * the query-style string from getToTinyOpenParams and the disconnect done on destroy.
 */
package com.sydanor.net.device.impl.third

import com.sydanor.common.utils.AppUtils
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.BleHelper
import java.util.Locale

class BleThirdDevice : ThirdDevice() {

    override val deviceNetType = DeviceNetType.BLE

    var broadcastData: String? = null

    var isBind: Boolean = true


    override var macAddress: String? = null
        get() {
            if (field == null) {
                field = getMacAddressByDeviceId()
            }
            return field
        }

    override fun getToTinyOpenParams(
        token: String,
        lang: String,
        dpids: List<Int>
    ): String {
        // connectStatus is 1 when the MAC is set and the BLE helper reports that device connected,
        // and 2 otherwise. versionCode joins the version name and code with a dot.
        return "pid=${produceId}&modelName=${deviceModelName}&broadcastData=${broadcastData}&isBind=${isBind}&deviceName=${deviceName}&deviceId=${deviceId}&token=${token}&lang=${lang}&mac=${macAddress}&connectStatus=${if (!macAddress.isNullOrBlank() && BleHelper.ble.getBleDevice(macAddress)?.isConnected == true) 1 else 2}&domain=${NetApi.tinyDomain}&versionCode=${AppUtils.getAppVersionName()}.${AppUtils.getAppVersionCode()}"
    }

//ble模式的设备id由mac衍生，需要从设备id末尾截取ble的mac用

    private fun getMacAddressByDeviceId(): String? {
        // Reads the last 12 characters in pairs, starting from the end, so an id ending
        // "a1b2c3d4e5f6" gives "F6:E5:D4:C3:B2:A1". Shorter or null ids give null, which is not
        // cached, so the getter retries on each read.
        deviceId?.apply {
            if (length < 12) {
                return null
            }
            var allLength: Int = length - 1
            val stringBuilder = StringBuilder()
            for (index in allLength downTo length - 12 step 2) {
                stringBuilder.append("${get(index - 1)}${get(index)}:")
            }
            return stringBuilder.toString().removeSuffix(":").uppercase(Locale.getDefault())
        }
        return null
    }


    override fun onDestory() {
        super.onDestory()
        // The disconnect runs after the base cleanup and is looked up by the derived MAC.
        BleHelper.ble.disconnect(BleHelper.getBleDevice(macAddress))
    }
}
