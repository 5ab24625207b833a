/*
 * Holds one discovered device together with its scan parser. isSelect is the only mutable field
 * and starts as false.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

data class DiscoveryDevicePo(
    val name: String,
    val mac: String,
    val icon: String?,
    val deviceNetType: DeviceNetType,
    val bleParse: BleScanPkgParser,
    var isSelect: Boolean = false,
)
