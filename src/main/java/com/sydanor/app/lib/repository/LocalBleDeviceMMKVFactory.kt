/*
 * Supplies the MMKV store opened under a fixed ID at each invocation.
 */
package com.sydanor.app.lib.repository

import com.tencent.mmkv.MMKV

internal object LocalBleDeviceMMKVFactory : () -> MMKV? {
    override fun invoke(): MMKV? {
        return MMKV.mmkvWithID("local_device_mmkv")
    }
}
