package com.sydanor.app.ui.page.main

import com.sydanor.net.lan.ble.parser.BleScanPkgParser

class AddScanDevice(private val parser: BleScanPkgParser,private val model :MainViewModel):()->Unit{
    override fun invoke() {
        if (model.scanDeviceList.value?.any { it.deviceMacByAndroid == parser.deviceMacByAndroid } == true) return
        // Builds a new list with the newest parser first; a mac already listed is not added again.
        var list = arrayListOf<BleScanPkgParser>()
        list.add(parser)
        model.scanDeviceList.value?.let {
            list.addAll(it)
        }
        model.scanDeviceList.value = list
    }
}
