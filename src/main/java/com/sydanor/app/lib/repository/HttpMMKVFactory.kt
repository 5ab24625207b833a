/*
 * Supplies the MMKV store opened under a fixed ID at each invocation.
 */
package com.sydanor.app.lib.repository

import com.tencent.mmkv.MMKV

internal object HttpMMKVFactory : () -> MMKV? {
    override fun invoke(): MMKV? {
        return MMKV.mmkvWithID("http_mmkv")
    }
}
