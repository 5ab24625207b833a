/*
 * Keeps a device group's members in two forms: the raw item entries in devices, and the resolved
 * Device objects in groupDevices. groupDevices is rebuilt through DeviceManage lookups each time
 * devices is assigned. Adding and removing members go through that setter, and onCreate reassigns
 * devices so members resolve once the group exists.
 */
package com.sydanor.app.lib.device.group.abs

import com.sydanor.app.lib.http.pojo.UserDevicesPo
import com.sydanor.common.utils.convert.imp.ImportValue
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device

abstract class GroupDevice : Device() {

    @ImportValue(name = "devices")
    open var devices: List<UserDevicesPo.DeviceGroupPo.DeviceItem>? = null
        set(value) {
            // groupDevices is rebuilt from nothing here. An id that DeviceManage can't find is
            // left out of groupDevices but stays in devices.
            groupDevices.clear()
            value?.forEach {
                val device = DeviceManage.findDeviceById(it.deviceId)
                device?.let { groupDevices.add(it) }
            }
            field = value
        }

    open var groupDevices: MutableList<Device> = mutableListOf()
        get() {
            // Drop members that are no longer known to DeviceManage
            field.filter { DeviceManage.findDeviceById(it.deviceId) == null }
                .map { it.deviceId }.apply {
                    // The field is reassigned only when a stale member exists, so a read with no
                    // stale members returns the same list.
                    if (isNotEmpty()) {
                        field = field.filter { !this.contains(it.deviceId) }.toMutableList()
                    }
                }
            return field
        }

    open fun removeDevices(rms: List<String>) {
        // If devices is null it stays null, and the setter still clears groupDevices. For example,
        // devices [a,b,c] with rms [b] becomes [a,c].
        devices = devices?.filter {
            !rms.contains(it.deviceId)
        }
    }

    open fun addDevices(adds: List<String>) {
        // Kept in devices too, so a later rebuild from devices still holds the added members
        devices = devices.orEmpty() + adds.filter { id -> devices.orEmpty().none { it.deviceId == id } }
            .map { UserDevicesPo.DeviceGroupPo.DeviceItem().apply { deviceId = it } }
        // distinctBy keeps the first Device for each id, so a member already present wins over a
        // newly found duplicate.
        groupDevices = mutableListOf<Device>().apply {
            addAll(groupDevices)
            addAll(adds.mapNotNull { DeviceManage.findDeviceById(it) })
        }.distinctBy { it.deviceId }.toMutableList()
    }

    override fun sendOtaMessage(url: String, fsize: Int, sv: String) {

    }

    override fun onCreate() {
        super.onCreate()
        devices = devices
    }

    fun isEmpty(): Boolean = groupDevices.isEmpty()
}
