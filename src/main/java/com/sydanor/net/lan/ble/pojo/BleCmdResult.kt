/*
 * Base result fields: command code, length and result code, all nullable.
 */
package com.sydanor.net.lan.ble.pojo

open class BleCmdResult {
    var cmd: Int? = null
    var len: Int? = null
    var res: Int? = null
}
