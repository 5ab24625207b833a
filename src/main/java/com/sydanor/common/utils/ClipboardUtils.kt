/*
 * Copies text to the system clipboard, using the app package name as the clip label.
 */
package com.sydanor.common.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.sydanor.common.init.CommonInitImpl

/**
 * 复制文本到剪贴板
 */
object ClipboardUtils {

    /**
     * 复制文本到剪贴板
     */
    fun copyText(text: CharSequence?) {
        val clipboard =
            CommonInitImpl.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val clipData = ClipData.newPlainText(AppUtils.packageName, text)
        // Throws NullPointerException if the clipboard service is unavailable.
        clipboard!!.setPrimaryClip(clipData)
    }
}
