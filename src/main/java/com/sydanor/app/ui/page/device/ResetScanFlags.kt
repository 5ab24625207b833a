/*
 * Suspends for 2 seconds and then clears both scan flags on the fragment. It then restarts the BLE
 * scan and stops the pull-to-refresh indicator on the main thread.
 */
package com.sydanor.app.ui.page.device

import com.sydanor.net.lan.ble.BleHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * ProductToSearchFragment 内部回调 - 延时后重置扫描标记并重新开始蓝牙扫描
 */
suspend fun resetScanFlags(fragment: ProductToSearchFragment) {
    delay(1000 * 2L)
    fragment.isScanSydaNor = false
    fragment.isScanThirdDevice = false
    // The scan start and the refresh view change are done on Dispatchers.Main, whatever dispatcher
    // the caller uses.
    withContext(Dispatchers.Main) {
        BleHelper.startScan() //开始扫描
        fragment.uiRefresh.isRefreshing = false
    }
}
