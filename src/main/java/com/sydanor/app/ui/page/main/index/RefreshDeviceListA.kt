/*
 * Replaces the adapter's data with the fragment's current listDeviceDatas list.
 */
package com.sydanor.app.ui.page.main.index

fun DeviceListFragment.refreshDeviceListA() {
    val newData = this.listDeviceDatas
    listViewAdapter.setNewInstance(newData)
}
