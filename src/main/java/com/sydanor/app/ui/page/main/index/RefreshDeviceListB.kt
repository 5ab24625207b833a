package com.sydanor.app.ui.page.main.index

fun DeviceListFragment.refreshDeviceListB() {
    val newData = this.getListDeviceDatas()
    // Same full replacement as refreshDeviceListA; the two bodies are identical.
    listViewAdapter.setNewInstance(newData)

}
