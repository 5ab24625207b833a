/*
 * Foreground and background callbacks, both defaulting to no-ops for selective overriding.
 */
package com.sydanor.common.state.manage.front

interface AppFrontStatusListener {
    fun onAppToFront() {}
    fun onAppToBack() {}
}
