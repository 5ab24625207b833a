/*
 * Result of a heartbeat command, keeping its raw data string.
 */
package com.sydanor.net.lan.ble.pojo

class BleCmd8KeepHeartResult : BleCmdResult() {
    /**
     * 心跳收到的data，具体意义未知
     */
    var data: String? = null
}
