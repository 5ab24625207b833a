/*
 * Switches the ZigBeeDevice members of a group on or off together. For each member, a switch call
 * sends a key "1" property-set command directly over Wi-Fi and also as a server publish with
 * bizCmd 3, both under one packetId. It then stores the new state in the group's repository
 * property map and assigns checkOpen. The checkOpen getter reads that map, and its setter posts
 * open and online notifications on openHandler when the value changes.
 */
package com.sydanor.app.lib.device.group

import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.ZigBeeDevice

class ZigbeeGroupDevice: GroupDevice() {
    //update CheckOnline, No notification will be given
    override var checkOnline: Int = 1
        get() = 1
        internal set

    //update CheckOpen, Notification will be given if there is a change
    override var checkOpen: Int = 0
        get() = Repository.globalRepository.getGroupDeviceProperty(deviceId?:"")?.getInteger("1")?:0
        /**
         * The comparison is against the backing field; e.g. field 0, letDeviceOn assigns 1 and a
         * notification is posted, repeating it posts nothing.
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
        get() = DeviceNetType.WIFI

    override fun getRssi(rssiCallback: (Int) -> Unit) {

    }


    override fun letDeviceOff() {
        // One timestamp string per call is shared by every member and both channels.
        val packetId = "${System.currentTimeMillis()}"
        groupDevices?.forEach { device->
            if(device is ZigBeeDevice){
                device.sendMessageToWifi(
                    device.getWifiToDeviceSetDevicePropertyCmd3("{\"data\":{\"1\":0},\"attr\":[1]}",packetId
                    ), packetId)

                device.sendMessageToServer(device.getToServerPublish(
                    bizCmd = 3,
                    data = "{\"data\":{\"1\":0},\"attr\":[1]}",
                    packetId = packetId
                ), packetId
                )
            }
        }
        // Writes back only when deviceId is non-null and a stored property map exists.
        deviceId?.let{ id ->
            Repository.globalRepository.getGroupDeviceProperty(id)?.let{
                it["1"] = 0
                Repository.globalRepository.setGroupDeviceProperty(deviceId!!,it)
            }
        }
        // Assigned after the repository write, so notified observers read the new stored state.
        checkOpen = 0
    }

    override fun letDeviceOn() {
        val packetId = "${System.currentTimeMillis()}"
        groupDevices?.forEach { device->
            if(device is ZigBeeDevice) {
                device.sendMessageToWifi(
                    device.getWifiToDeviceSetDevicePropertyCmd3("{\"data\":{\"1\":255},\"attr\":[1]}",packetId
                    ), packetId)

                device.sendMessageToServer(
                    device.getToServerPublish(
                        bizCmd = 3,
                        data = "{\"data\":{\"1\":255},\"attr\":[1]}",
                        packetId = packetId
                    ), packetId
                )
            }
        }
        deviceId?.let{ id ->
            Repository.globalRepository.getGroupDeviceProperty(id)?.let{
                // Stored as 1 while members are sent 255 for key "1".
                it["1"] = 1
                Repository.globalRepository.setGroupDeviceProperty(deviceId!!,it)
            }
        }
        checkOpen = 1
    }

    override fun onCreate(){
        super.onCreate()
        // Seeds the backing field from the stored state, so the first switch call notifies only on
        // a real change.
        checkOpen = Repository.globalRepository.getGroupDeviceProperty(deviceId?:"")?.getInteger("1")?:0
    }
}
