/*
 * The three connection kinds that listeners receive as old and new values.
 */
package com.sydanor.common.state.manage.net

/**
 * 当前网络状态
 */
enum class NetType {
    NONE,
    WIFI,
    MOBILE,
}
