/*
 * Holds the service, write and notify UUIDs built from 16-bit short forms, the command filter
 * sets, and the scan, reconnect and retry timing values.
 */
package com.sydanor.net.lan.ble

import cn.com.heaton.blelibrary.ble.utils.UuidUtils
import java.util.UUID

object BleConstant {
    val UUID_SERVICE : UUID by lazy { UUID.fromString(UuidUtils.uuid16To128("1910")) }
    val UUID_WRITE : UUID by lazy { UUID.fromString(UuidUtils.uuid16To128("2b11")) }
    val UUID_NOTIRY : UUID by lazy { UUID.fromString(UuidUtils.uuid16To128("2b10")) }

    val CMD_FILTER_COMMON = arrayOf(1, 4, 5)
    val CMD_FILTER_DEVICE_INFO = arrayOf(2, 3, 10)

    val CONNECT_FLAG = "020106"
    /**
     * Milliseconds. BleHelper.connect uses this as its default delay between connect retries, and
     * startScan uses SCAN_TIMEOUT as its default scan length.
     */
    val DEVICE_RECONNECT_TIMEOUT = 8 * 1000L
    val SCAN_TIMEOUT = 15 * 1000L

    val BLE_FAIL_REWRITE_COUNT = 5
    val WIFIBLE_CONNECT_DELAY = 2000L
}
