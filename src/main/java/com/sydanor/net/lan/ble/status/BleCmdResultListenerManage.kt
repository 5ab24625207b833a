/*
 * Delivers the result of a BLE command to lambdas registered either by deviceId or by MAC address,
 * with onResult as the entry point. Listeners registered by id receive the Device that
 * DeviceManage returns for that id. Listeners registered by address receive a new SingleBleDevice
 * carrying only the address and id. One result can reach both kinds of listener.
 */
package com.sydanor.net.lan.ble.status

import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.deviceId
import com.sydanor.net.lan.ble.pojo.BleCmdResult

object BleCmdResultListenerManage {

    internal val bindDeviceCmdListeners by lazy {
        mutableMapOf<String?, MutableSet<((Int, BleCmdResult, Device) -> Unit)>>()
    }
    internal val unbindDeviceCmdListeners by lazy {
        mutableMapOf<String?, MutableSet<((Int, BleCmdResult, Device) -> Unit)>>()
    }

    fun onResult(device: BleDevice?, cmd: Int, result: BleCmdResult) {
        // If no Device is found for the id, the listeners registered by id are skipped, while the
        // ones registered by address below still run.
        val findDevice = DeviceManage.findDeviceById(device?.deviceId)
        if (findDevice != null) {
            bindDeviceCmdListeners[device?.deviceId]?.forEach {
                it.invoke(cmd, result, findDevice)
            }
        }
        // This lookup uses bleAddress rather than deviceId, and a separate SingleBleDevice is
        // built for each listener call. Keys are nullable, so listeners registered under null
        // match a device whose address is null.
        unbindDeviceCmdListeners[device?.bleAddress]?.forEach {
            it.invoke(cmd,
                result,
                SingleBleDevice().also { d ->
                    d.macAddress = device?.bleAddress
                    d.deviceId = device?.deviceId
                }
            )
        }
    }

    fun addBindBleCmdResultListener(
        deviceId: String?,
        listener: (cmd: Int, result: BleCmdResult, device: Device) -> Unit
    ) {
        // The set is created on first registration. Because sets ignore duplicates, adding the
        // same lambda instance twice keeps it once. Removing a single listener can leave an empty
        // set behind, while the one-argument overload drops the key entirely.
        if (bindDeviceCmdListeners[deviceId] == null) {
            bindDeviceCmdListeners[deviceId] = mutableSetOf()
        }
        bindDeviceCmdListeners[deviceId]?.add(listener)
    }

    fun rmBindBleCmdResultListener(
        deviceId: String?,
        listener: (cmd: Int, result: BleCmdResult, device: Device) -> Unit
    ) {
        bindDeviceCmdListeners[deviceId]?.remove(listener)
    }

    fun rmBindBleCmdResultListener(deviceId: String?) {
        bindDeviceCmdListeners.remove(deviceId)
    }

    fun addUnBindBleCmdResultListener(
        macAddress: String?,
        listener: (cmd: Int, result: BleCmdResult, device: Device) -> Unit
    ) {
        if (unbindDeviceCmdListeners[macAddress] == null) {
            unbindDeviceCmdListeners[macAddress] = mutableSetOf()
        }
        unbindDeviceCmdListeners[macAddress]?.add(listener)
    }

    fun rmUnBindBleCmdResultListener(
        macAddress: String?,
        listener: (cmd: Int, result: BleCmdResult, device: Device) -> Unit
    ) {
        unbindDeviceCmdListeners[macAddress]?.remove(listener)
    }

    fun rmUnBindBleCmdResultListener(macAddress: String?) {
        unbindDeviceCmdListeners.remove(macAddress)
    }

}
