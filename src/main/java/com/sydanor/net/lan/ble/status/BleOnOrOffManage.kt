/*
 * Keeps a lazily created set of Bluetooth on/off listeners, holding each lambda instance once.
 */
package com.sydanor.net.lan.ble.status

object BleOnOrOffManage {

    val bleStatusListener by lazy { mutableSetOf<(Boolean) -> Unit>() }

    fun addBleStatusListener(listener: (Boolean) -> Unit) {
        bleStatusListener.add(listener)
    }

    fun rmBleStatusListener(listener: (Boolean) -> Unit) {
        bleStatusListener.remove(listener)
    }

}
