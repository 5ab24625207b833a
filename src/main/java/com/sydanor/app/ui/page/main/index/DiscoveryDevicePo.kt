/*
 * Data holder for one discovered device; all fields are fixed except isSelect, which defaults to
 * false.
 */
package com.sydanor.app.ui.page.main.index

import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

data class DiscoveryDevicePo(
    val name: String,
    val mac: String,
    val icon: String?,
    val deviceNetType: DeviceNetType,
    val bleParse: BleScanPkgParser,
    var isSelect: Boolean = false
)
