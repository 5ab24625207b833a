package com.sydanor.app.ui.page.main

import com.sydanor.net.lan.ble.parser.BleScanPkgParser

class AddScanDevice(private val parser: BleScanPkgParser,private val model :MainViewModel):()->Unit{
    override fun invoke() {
        // Builds a new list with the newest parser first; duplicates are not filtered out.
        var list = arrayListOf<BleScanPkgParser>()
        list.add(parser)
        model.scanDeviceList.value?.let {
            list.addAll(it)
        }
        model.scanDeviceList.value = list
    }
}
