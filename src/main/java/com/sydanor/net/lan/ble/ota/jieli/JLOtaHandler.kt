/*
 * Contract for starting a firmware upgrade from a file path.
 */
package com.sydanor.net.lan.ble.ota.jieli

interface JLOtaHandler {
    fun startOTA(path:String,upgradeCallback:UpgradeCallback)
}
