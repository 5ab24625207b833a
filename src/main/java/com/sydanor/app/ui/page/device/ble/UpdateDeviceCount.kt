/*
 * Shows the size of configNetWaitDevices in uiDeviceCount by formatting it as a string into the
 * ble_config_net_fragment_text6 resource.
 */
package com.sydanor.app.ui.page.device.ble

import app.sydanor.app.R
import com.sydanor.common.utils.getResString

fun updateDeviceCount(fragment: BleConfigNetFragment) {
    fragment.uiDeviceCount.setText(
        String.format(
            getResString(R.string.ble_config_net_fragment_text6),
            fragment.configNetWaitDevices.size.toString()
        )
    )
}
