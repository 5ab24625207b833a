/*
 * Orders devices by checkOnline descending, reversing natural order by swapping compareValues
 * arguments.
 */
package com.sydanor.app.ui.page.main.index

import com.sydanor.net.device.abs.Device

class ByCheckOnlineDesc : Comparator<Device> {
    override fun compare(first: Device, second: Device): Int {
        return compareValues(second.checkOnline, first.checkOnline)
    }

}
