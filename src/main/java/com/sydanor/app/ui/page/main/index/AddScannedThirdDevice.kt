/*
 * Processes one scanned BLE device: if its MAC is not yet in thridDeviceList and the repository
 * check returns false, it is stored there and shown in the discovery dialog. A dialog that is
 * already showing is reused and its count updated; otherwise a new one is created and shown.
 * Because it touches the dialog, this must run where UI work is allowed.
 */
package com.sydanor.app.ui.page.main.index

import app.sydanor.app.R
import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.sydanor.app.lib.repository.getBleThirdDeviceOwnerForUserid
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.ui.page.alert.DiscoveryDevicesDialog
import com.sydanor.app.ui.page.device.ThirdDevicePo
import com.sydanor.common.utils.getResString
import com.sydanor.common.utils.julio.Conversion
import com.scwang.smart.refresh.layout.SmartRefreshLayout

suspend fun IndexFragment.addScannedThirdDevice(lastDevice: BleDevice, scanRecord: ByteArray, refreshLayout: SmartRefreshLayout) {
    // Matching is by MAC only, so a device already in the list is ignored, not updated.
    val po = thridDeviceList.find { it.mac == lastDevice.bleAddress }
    if (po == null) {
        val deviceModel = DeviceModelManage.getDeviceModelByThirdBleName(lastDevice.bleName)
        val mPo = ThirdDevicePo(lastDevice.bleName?:"", deviceModel?.deviceModelName?:lastDevice.bleName, lastDevice.bleAddress, Conversion.bytes2StrHex(scanRecord))
        val haveCurrentUserDeviceList2 = repository.getBleThirdDeviceOwnerForUserid(lastDevice.bleAddress)
        if (!haveCurrentUserDeviceList2) {
            thridDeviceList.add(mPo)
            //设备弹窗
            if (discoverDialogsnew != null && discoverDialogsnew!!.isShowing) {
                // The count covers both lists: 2 discovered devices plus 3 third devices gives
                // "5".
                discoverDialogsnew!!.onUpDateSize((dataDiscoveryList.size + thridDeviceList.size).toString())
            } else {
                // If the context is null the dialog stays null, and the calls below are skipped.
                discoverDialogsnew = refreshLayout.context?.let { DiscoveryDevicesDialog(this, String.format(getResString(R.string.app_text40012), thridDeviceList.size)) }
                discoverDialogsnew?.setBackPressEnable(false)
                discoverDialogsnew?.showPopupWindow()
            }
            discoverDialogsnew?.addThirdDeviceToList(mPo)
            // The timestamp is in seconds: 1712345678901 ms becomes 1712345678.
            discoveryThirdComparePo.add(DiscoveryThirdComparePo(System.currentTimeMillis() / 1000, lastDevice?.bleAddress!!,3))
            discoverDialogsnew?.toupThirdList(thridDeviceList)
        }
    }
}
