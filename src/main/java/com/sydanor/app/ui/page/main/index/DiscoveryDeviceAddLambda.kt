/*
 * Records a newly scanned BLE device in the index fragment and surfaces it in the discovery popup.
 * After skipping a mac already in dataDiscoveryList, it appends the device, logs a
 * DiscoveryComparePo stamped in epoch seconds, and looks up the product model by productId. That
 * model picks which dialog add method runs. The dialog is refreshed if it is showing, or newly
 * built and shown if not, and toupSydaNorList receives the full list at the end.
 */
package com.sydanor.app.ui.page.main.index

import app.sydanor.app.R
import com.sydanor.app.lib.utils.DeviceModelManage
import com.sydanor.app.ui.page.alert.DiscoveryDevicesDialog
import com.sydanor.common.utils.getResString
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.scwang.smart.refresh.layout.SmartRefreshLayout

internal class DiscoveryDeviceAddLambda(
    private val fragment: IndexFragment,
    private val po: DiscoveryDevicePo,
    private val parser: BleScanPkgParser,
    private val layout: SmartRefreshLayout,
) {

    suspend fun invoke() {
        // The listener checks the list before launching this; a launch still pending may have added the device since.
        if (fragment.dataDiscoveryList.any { it.mac == po.mac }) return
        fragment.dataDiscoveryList.add(po)
        // Integer division truncates milliseconds to seconds: 5,999 ms becomes 5.
        val h = System.currentTimeMillis() / 1000
        val mac = parser.deviceMacByAndroid
        val po1 = DiscoveryComparePo(h, mac, 3)
        fragment.discoveryComparePo.add(po1)
        val deviceModelPo =
            DeviceModelManage.getDeviceModelByPid(po.bleParse.productId)
        var supportZigbee = false
        val exts = deviceModelPo?.exts
        // No model, or a model without exts, leaves supportZigbee false and takes the else branch.
        if (deviceModelPo != null && exts != null) {
            if (exts.contains("1")) {
                supportZigbee = true
            }
        }
        if (supportZigbee) {
            if (fragment.discoverDialogsnew?.isShowing == true) {
                // The count includes thridDeviceList: 4 discovered plus 2 there displays "6".
                fragment.discoverDialogsnew?.onUpDateSize((fragment.dataDiscoveryList.size + fragment.thridDeviceList.size).toString())
            } else {
                // The dialog is created after the add, so its title counts this device. If the
                // layout has no context the dialog is null, the ?. calls below do nothing, and the
                // device stays only in the fragment's lists.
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
            // The dialog receives a rebuilt entry typed BLE, with a null icon replaced by an empty
            // string and bleParse copied as BLE, plus the original po.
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
            // The non-Zigbee path hands po over unchanged.
            fragment.discoverDialogsnew?.addSydaNorDeviceToList(po)
            fragment.discoverDialogsnew?.toupSydaNorList(fragment.dataDiscoveryList)
        }

    }


}
