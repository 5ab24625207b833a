/*
 * Lists the kinds of device the app tells apart, with a check for the three group kinds.
 */
package com.sydanor.app.lib.utils

/**
 * 设备类型
 */
enum class DeviceType {
    COMMON,
    BLE_GROUP,
    BLE_THIRD,
    WIFI_GROUP,
    ZIGBEE_GROUP,
    ZIGBEE;
    companion object {
        fun isGroupType(type: DeviceType): Boolean {
            return type == WIFI_GROUP || type == BLE_GROUP ||type == ZIGBEE_GROUP
        }
    }
}
