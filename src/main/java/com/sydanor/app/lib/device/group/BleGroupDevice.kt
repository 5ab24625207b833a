/*
 * Switches every SingleBleDevice member of a BLE group on or off together. Each switch call sends
 * a key "1" property-set command to each BLE member through NetApi.bleSender. It then writes the
 * new state into the group's stored property map and assigns checkOpen. The checkOpen getter reads
 * that stored map, so the repository decides the reported state. The setter only tracks changes so
 * it can fire observer notifications on openHandler.
 */
package com.sydanor.app.lib.device.group

import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.lan.ble.message.BleLockMessage

class BleGroupDevice : GroupDevice() {
    //update CheckOnline, No notification will be given
    override var checkOnline: Int = 1
        get() = 1
        /**
         * The getter ignores the backing field, so checkOnline always reads as 1 whatever is
         * assigned.
         */
        internal set

    //update CheckOpen, Notification will be given if there is a change
    override var checkOpen: Int = 0
        get() = Repository.globalRepository.getGroupDeviceProperty(deviceId?:"")?.getInteger("1")?:0
        /**
         * Reads come from the repository, but this setter compares against the backing field, so
         * observers hear only of changes to the last value assigned here; e.g. field 0,
         * letDeviceOn assigns 1 and one notification is posted, a repeated letDeviceOn assigns 1
         * again and nothing is posted.
         */
        internal set(value) {
            if (value != field) {
                field = value
                openHandler.post {
                    openObverse.notifyObservers(deviceId)
                    onlineObverse.notifyObservers(deviceId)
                }
            }
        }

    override val deviceNetType: DeviceNetType
        get() = DeviceNetType.BLE

    override fun getRssi(rssiCallback: (Int) -> Unit) {

    }

    override fun letDeviceOff() {
        groupDevices.forEach { device ->
            if (device is SingleBleDevice) {
                // When no BLE sender is available, members are passed over silently, yet the
                // stored state and checkOpen are still updated below.
                var bleMessageSender = NetApi.bleSender
                if (bleMessageSender != null) {
                    bleMessageSender.sendMessage(
                        BleLockMessage(
                            device.reqCmdToBlePkg(
                                device.getBleToDeviceSetDevicePropertyCmd3(
                                   "{\"data\":{\"1\":0},\"attr\":[1]}"
                                )
                            ), device.bleDevice,3)
                    )
                }
            }
        }
        // With a null deviceId nothing is written to the repository.
        deviceId?.let{ id ->
            Repository.globalRepository.getGroupDeviceProperty(id).let{
                it["1"] = 0
                Repository.globalRepository.setGroupDeviceProperty(deviceId!!,it)
            }
        }
        // Assigned after the repository write, so observers reading checkOpen from the posted
        // callback see the new stored value.
        checkOpen = 0
    }

    override fun letDeviceOn() {
        groupDevices.forEach { device ->
            if (device is SingleBleDevice) {
                var bleMessageSender = NetApi.bleSender
                if (bleMessageSender != null) {
                    bleMessageSender.sendMessage(
                        BleLockMessage(
                            this.reqCmdToBlePkg(
                                device.getBleToDeviceSetDevicePropertyCmd3(
                                  "{\"data\":{\"1\":255},\"attr\":[1]}"
                                )
                            ),device.bleDevice,3)
                    )
                }
            }
        }
        // The stored value is 1 here, while the command sent to members carries 255 for key "1".
        deviceId?.let{ id ->
            Repository.globalRepository.getGroupDeviceProperty(id).let{
                it["1"] = 1
                Repository.globalRepository.setGroupDeviceProperty(deviceId!!,it)
            }
        }
        checkOpen = 1
    }

    override fun onCreate(){
        super.onCreate()
        // Seeds the backing field from the stored state, so a later switch call notifies only if
        // it changes that state.
        checkOpen = Repository.globalRepository.getGroupDeviceProperty(deviceId?:"")?.getInteger("1")?:0
    }
}
