/*
 * Finds the device's model by its produce id and stores the bitmap for that model's icon in the
 * shared reference; AddShortcut runs it on the IO dispatcher.
 */
package com.sydanor.app.ui.page.device

import android.graphics.Bitmap
import com.sydanor.app.lib.utils.SharedPreferencesUtils
import com.sydanor.app.lib.utils.DeviceModelManage
import kotlin.jvm.internal.Ref

internal class LoadShortcutBitmap(
    private val fragment: DeviceDetailsFragment,
    private val bitmap: Ref.ObjectRef<Bitmap?>
) {
    fun run() {
        val deviceModel = DeviceModelManage.getDeviceModelByPid(fragment.device!!.produceId!!)
        // A missing model falls back to an empty icon string.
        bitmap.element = SharedPreferencesUtils.returnBitMap(deviceModel?.icon ?: "")
    }
}
