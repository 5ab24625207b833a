/*
 * Lists how a device connects and maps each type to and from a two-digit code string.
 */
package com.sydanor.net.device.abs

enum class DeviceNetType {
    WIFI_BLE,
    BLE,
    WIFI,

    /**
     * 2.4
     */
    G24;

    companion object {
        /**
         * Returns null for null or any code other than "00" to "03"; toStr inverts it, e.g. BLE
         * gives "01" and "01" gives BLE.
         */
        fun switch(str: String?): DeviceNetType? {
            return when (str) {
                "00" -> {
                    WIFI
                }
                "01" -> {
                    BLE
                }
                "02" -> {
                    WIFI_BLE
                }
                "03" -> {
                    G24
                }
                else -> {
                    null
                }
            }
        }

        fun toStr(deviceNetType: DeviceNetType): String {
            return when (deviceNetType) {
                WIFI -> {
                    "00"
                }
                BLE -> {
                    "01"
                }
                WIFI_BLE -> {
                    "02"

                }
                G24 -> {
                    "03"
                }

            }
        }

    }
}
