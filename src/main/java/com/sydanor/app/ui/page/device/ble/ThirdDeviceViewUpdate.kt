/*
 * When update is called, moves a third-party device's entry from the fragment's waiting view to
 * its success view.
 */
package com.sydanor.app.ui.page.device.ble

import com.sydanor.app.ui.page.device.ThirdDevicePo

class ThirdDeviceViewUpdate(private val fragment: BleConfigNet2Fragment, private val po: ThirdDevicePo) {

    fun update() {
        fragment.removeAwaitDeviceViewThird(po)
        fragment.addSuccessThirdDeviceView(po)
    }
}
