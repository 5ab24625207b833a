/*
 * Closes the Bluetooth discovery dialog, if any, then opens AddDeviceFragment.
 */
package com.sydanor.app.ui.page.device

import com.sydanor.app.lib.utils.skipToFragment

/**
 * ProductToSearchFragment 内部回调 - 关闭蓝牙发现弹窗并进入添加设备页
 */
class OpenAddDeviceAction(
        private val fragment: ProductToSearchFragment
) : () -> Unit {

    override fun invoke() {
        // BleDialogsnew may be null, so the dismiss is skipped when no dialog exists.
        fragment.BleDialogsnew?.dismissClick()
        fragment.skipToFragment(AddDeviceFragment())
    }
}
