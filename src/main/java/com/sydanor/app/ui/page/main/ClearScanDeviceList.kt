/*
 * Resets the model's scan device list to a new empty list.
 */
package com.sydanor.app.ui.page.main

class ClearScanDeviceList(private val model :MainViewModel):()->Unit{
    override fun invoke() {
        model.scanDeviceList.value = arrayListOf()
    }
}
