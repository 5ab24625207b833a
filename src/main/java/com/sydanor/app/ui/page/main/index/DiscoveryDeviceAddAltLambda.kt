/*
 * Adds one BLE-discovered device to the index fragment's discovery state and shows it in the
 * discovery dialog. A device whose mac is already in dataDiscoveryList is dropped. Otherwise it is
 * appended there, a timestamped compare record goes into discoveryComparePo, and the product model
 * decides which of the dialog's two add methods runs. The dialog is reused while it is showing and
 * created otherwise, and each call ends by handing the full list to toupSydaNorList.
 */
package com.sydanor.app.ui.page.main.index

import app.sydanor.app.R
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.ui.page.alert.DiscoveryDevicesDialog
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.scwang.smart.refresh.layout.SmartRefreshLayout

internal class DiscoveryDeviceAddAltLambda(
    private val fragment: IndexFragment,
    private val po: DiscoveryDevicePo,
    private val parser: BleScanPkgParser,
    private val layout: SmartRefreshLayout,
) {

    suspend fun invoke() {
        if (fragment.dataDiscoveryList.any { it.mac == po.mac }) {
            return
        }
        fragment.dataDiscoveryList.add(po)
        // Whole seconds since the epoch, truncated: 5,999 ms gives 5.
        val h = System.currentTimeMillis() / 1000
        val mac = parser.deviceMacByAndroid
        val po1 = DiscoveryComparePo(h, mac, 3)
        fragment.discoveryComparePo.add(po1)
        val deviceModelPo =
            DeviceModelManage.getDeviceModelByPid(po.bleParse.productId)
        var supportZigbee = false
        val exts = deviceModelPo?.exts
        // A missing model or null exts keeps supportZigbee false and uses addSydaNorDeviceToList.
        if (deviceModelPo != null && exts != null) {
            if (exts.contains("1")) {
                supportZigbee = true
            }
        }
        if (supportZigbee) {
            if (fragment.discoverDialogsnew?.isShowing == true) {
                // The count text adds in thridDeviceList, so 2 discovered entries and 1 in
                // thridDeviceList give "3".
                fragment.discoverDialogsnew?.onUpDateSize((fragment.dataDiscoveryList.size + fragment.thridDeviceList.size).toString())
            } else {
                // The dialog is built after the add, so the first device's title formats a count
                // of 1. With no layout context the dialog stays null, every later ?. call here is
                // skipped, and the device is recorded but not displayed.
                fragment.discoverDialogsnew =
                    if (layout.context == null) {
                        null
                    } else {
                        DiscoveryDevicesDialog(
                            fragment,
                            String.format(
                                getResString(R.string.app_text40012),
                                fragment.dataDiscoveryList.size
                            )
                        )
                    }
                // Only a newly created dialog gets these calls; a dialog that is already showing
                // is just resized.
                fragment.discoverDialogsnew?.setBackPressEnable(false)
                fragment.discoverDialogsnew?.showPopupWindow()
            }
            // This path passes a fresh entry with net type BLE, a blank icon in place of null, and
            // a BLE copy of bleParse, together with the original po.
            fragment.discoverDialogsnew?.addSydaNorDeviceToList2(
                DiscoveryDevicePo(
                    po.name,
                    po.mac,
                    po.icon ?: "",
                    DeviceNetType.BLE,
                    po.bleParse.copy(DeviceNetType.BLE),
                ), po
            )
            fragment.discoverDialogsnew?.toupSydaNorList(fragment.dataDiscoveryList)
        } else {
            if (fragment.discoverDialogsnew?.isShowing == true) {
                fragment.discoverDialogsnew?.onUpDateSize((fragment.dataDiscoveryList.size + fragment.thridDeviceList.size).toString())
            } else {
                fragment.discoverDialogsnew =
                    if (layout.context == null) {
                        null
                    } else {
                        DiscoveryDevicesDialog(
                            fragment,
                            String.format(
                                getResString(R.string.app_text40012),
                                fragment.dataDiscoveryList.size
                            )
                        )
                    }
                fragment.discoverDialogsnew?.setBackPressEnable(false)
                fragment.discoverDialogsnew?.showPopupWindow()
            }
            fragment.discoverDialogsnew?.addSydaNorDeviceToList(po)
            fragment.discoverDialogsnew?.toupSydaNorList(fragment.dataDiscoveryList)
        }

    }


}
