/*
 * Orders devices newest-bound first: swapping the arguments to compareValues reverses natural
 * order, so a larger bindTimestamp sorts earlier.
 */
package com.sydanor.app.ui.page.main.index

import com.sydanor.net.device.abs.Device

class ByBindTimestampDesc : Comparator<Device> {
    override fun compare(first: Device, second: Device): Int {
        return compareValues(second.bindTimestamp, first.bindTimestamp)
    }

}
