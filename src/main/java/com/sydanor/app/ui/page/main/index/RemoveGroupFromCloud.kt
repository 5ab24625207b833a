package com.sydanor.app.ui.page.main.index

import app.sydanor.app.R
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.hjq.toast.ToastUtils

/**
 * Deletes the group remotely, and only after that succeeds removes it locally and shows a
 * confirmation toast.
 */
suspend fun DeviceListFragment.removeGroupFromCloud(device:Device){
    val repository = this.repository
    // A null deviceId or a failed request throws here, so the local removal and toast are skipped.
    repository.toDeleteGroup(device.deviceId!!).await()
    DeviceManage.rmDevice(device)
    ToastUtils.show(getString(R.string.app_text546))
}
