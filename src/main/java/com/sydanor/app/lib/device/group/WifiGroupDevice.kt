/*
 * Switches the WifiBleDevice and SingleWifiDevice members of a Wi-Fi group on or off together. For
 * each such member, a switch call sends the same key "1" property-set command two ways: directly
 * over Wi-Fi and as a server publish with bizCmd 3. Both messages are tagged with one shared
 * packetId. The call then stores the new state in the group's repository property map and assigns
 * checkOpen. The checkOpen getter reads that map, and its setter posts open and online
 * notifications on openHandler only when the value changes.
 */
package com.sydanor.app.lib.device.group

import com.sydanor.app.lib.device.group.abs.GroupDevice
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.repository.getGroupDeviceProperty
import com.sydanor.app.lib.repository.setGroupDeviceProperty
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice

class WifiGroupDevice : GroupDevice() {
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
         * The comparison is against the backing field, not the repository-backed getter; e.g.
         * field 1, letDeviceOff assigns 0 and observers are notified once, a second letDeviceOff
         * assigns 0 and nothing is posted.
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
        // One timestamp string is made per call and reused for every member and both channels, so
        // all messages from one switch share the same packetId.
        val packetId = "${System.currentTimeMillis()}"
        groupDevices?.forEach { device->
            if(device is WifiBleDevice){
                device.sendMessageToWifi(
                    device.getWifiToDeviceSetDevicePropertyCmd3("{\"data\":{\"1\":0},\"attr\":[1]}",packetId
                    ), packetId)

                // The server publish carries the same JSON as the direct Wi-Fi command, so the
                // same change goes out on both routes.
                device.sendMessageToServer(device.getToServerPublish(
                    bizCmd = 3,
                    data = "{\"data\":{\"1\":0},\"attr\":[1]}",
                    packetId = packetId
                ), packetId
                )
            }else if(device is SingleWifiDevice){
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
        // The map is written back only when deviceId is non-null and a stored property map exists
        // for it.
        deviceId?.let{ id ->
            Repository.globalRepository.getGroupDeviceProperty(id)?.let{
                it["1"] = 0
                Repository.globalRepository.setGroupDeviceProperty(deviceId!!,it)
            }
        }
        // Assigned after the repository write, so observers reading checkOpen see the new stored
        // value.
        checkOpen = 0
    }

    override fun letDeviceOn() {
        val packetId = "${System.currentTimeMillis()}"
        groupDevices?.forEach { device->
            if(device is WifiBleDevice) {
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
            }else if(device is SingleWifiDevice) {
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
        // Seeds the backing field from the stored state, so a later switch call notifies only if
        // it changes that state.
        checkOpen = Repository.globalRepository.getGroupDeviceProperty(deviceId?:"")?.getInteger("1")?:0
    }
}
