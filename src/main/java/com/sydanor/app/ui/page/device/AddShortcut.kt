/*
 * Loads the device's shortcut icon on the IO dispatcher, then adds a shortcut with it to the
 * fragment's context once back on the caller's dispatcher.
 */
package com.sydanor.app.ui.page.device

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AddShortcut(
    private val fragment: DeviceDetailsFragment
) {
    internal suspend fun run() {
        val bitmap = Ref.ObjectRef<Bitmap?>()
        withContext(Dispatchers.IO) {
            LoadShortcutBitmap(fragment, bitmap).run()
        }
        // With no bitmap loaded, the call ends quietly and no shortcut is added.
        val element = bitmap.element ?: return
        fragment.addShortCutCompact(fragment.requireContext(), element)
    }
}
