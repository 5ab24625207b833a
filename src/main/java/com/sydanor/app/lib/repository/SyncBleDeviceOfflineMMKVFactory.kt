/*
 * Returns the MMKV store with a fixed ID, opened through mmkvWithID on each call.
 */
package com.sydanor.app.lib.repository

import com.tencent.mmkv.MMKV

internal object SyncBleDeviceOfflineMMKVFactory : () -> MMKV? {
    override fun invoke(): MMKV? {
        return MMKV.mmkvWithID("local_sync_ble_offline_mmkv")
    }
}
