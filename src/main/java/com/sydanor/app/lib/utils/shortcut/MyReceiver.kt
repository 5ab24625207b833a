/*
 * Logs when the system reports a pinned shortcut and changes no state.
 */
package com.sydanor.app.lib.utils.shortcut

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sydanor.common.utils.Lg

/**
 * 用户确认固定桌面快捷方式后系统发来的广播
 */
class MyReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Lg.i("shortcut pinned")
    }
}
