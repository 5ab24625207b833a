/*
 * Opens an MMKV store whose ID joins AppParams.userId, read at each call, with a fixed suffix.
 */
package com.sydanor.app.lib.repository

import com.sydanor.app.AppParams
import com.tencent.mmkv.MMKV

internal object BackLoginNoClearDataMMKVFactory : () -> MMKV? {
    override fun invoke(): MMKV? {
        return MMKV.mmkvWithID(AppParams.userId + "_backLoginNoClearData")
    }
}
