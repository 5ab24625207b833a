/*
 * Tells RecyclerView's DiffUtil how to compare device list entries: deviceId identifies an entry,
 * and only open and online state count as content changes.
 */
package com.sydanor.app.ui.page.main.index

import androidx.recyclerview.widget.DiffUtil
import com.sydanor.net.device.abs.Device

class DeviceItemDiffCallback : DiffUtil.ItemCallback<Device>() {
    override fun areItemsTheSame(oldItem: Device, newItem: Device): Boolean {
        return oldItem.deviceId == newItem.deviceId
    }

    override fun areContentsTheSame(oldItem: Device, newItem: Device): Boolean {
        // Changes to any other Device field are not seen as a change, so such a row is not
        // rebound.
        return newItem.checkOpen == oldItem.checkOpen && newItem.checkOnline == oldItem.checkOnline
    }
}
