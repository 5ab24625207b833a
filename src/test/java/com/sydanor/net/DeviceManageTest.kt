/*
 * Checks DeviceManage's registry. Adding a device moves its lifecycle to RESUMED and notifies the
 * add observers, while adding the same device again notifies nothing more. A sub-device whose id
 * is a gateway's id followed by an underscore is linked to that gateway. Removing by id destroys
 * the lifecycle, drops the device and notifies the remove observers.
 */
package com.sydanor.net

import androidx.lifecycle.Lifecycle
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.device.impl.ZigBeeDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceManageTest {

    @Test
    fun addAndRemoveRunTheLifecycleAndNotifyWithGatewaySubDevices() {
        NetTestEnv.start()
        val events = mutableListOf<String>()
        DeviceManage.observerAdd { _, arg -> events.add("add:" + (arg as Device).deviceId) }
        DeviceManage.observerRm { _, arg -> events.add("rm:" + (arg as Device).deviceId) }

        val gateway = WifiBleDevice().apply { deviceId = "0a0b0c0d0e0f1011" }
        // The _01 suffix on the gateway's id is what the test relies on to tie this ZigBee device
        // to the gateway.
        val sub = ZigBeeDevice().apply { deviceId = "0a0b0c0d0e0f1011_01" }
        DeviceManage.addDevice(gateway)
        DeviceManage.addDevice(sub)
        // Adding the gateway a second time must not create a second entry or a third add event.
        DeviceManage.addDevice(gateway)

        assertEquals(Lifecycle.State.RESUMED, gateway.lifecycle.currentState)
        assertEquals(listOf<Device>(sub), DeviceManage.getGateWaySubDevices(gateway))
        assertEquals(gateway, sub.parentDevice)

        DeviceManage.rmDevice(gateway.deviceId)
        assertEquals(Lifecycle.State.DESTROYED, gateway.lifecycle.currentState)
        assertNull(DeviceManage.findDeviceById(gateway.deviceId))
        // Removing the gateway fires a single rm event, and the sub-device is not reported as
        // removed.
        assertEquals(listOf("add:0a0b0c0d0e0f1011", "add:0a0b0c0d0e0f1011_01", "rm:0a0b0c0d0e0f1011"), events)
        // DeviceManage is reached statically, so this test clears it itself.
        DeviceManage.clear()
    }
}
