/*
 * Sends a list of packets to a BLE device one after another through the shared BleHelper instance.
 * onHandlerMessage writes the first packet, and each successful write callback sends the next one,
 * so packets go out in list order and never overlap. A failed write re-sends the same packet until
 * writeFailCount reaches BleConstant.BLE_FAIL_REWRITE_COUNT. The counter is shared by all packets
 * of one message and is reset after every success. Subclasses can change the target characteristic
 * and service by overriding getChacUuid and getServiceUuid.
 */
package com.sydanor.net.lan.ble.message

import android.bluetooth.BluetoothGattCharacteristic

import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.sydanor.net.lan.ble.BleConstant
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.message.abs.BaseBleMessage
import com.sydanor.net.lan.ble.pojo.BlePackage

import java.util.UUID
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * cmd is stored but not read here; device may be null.
 */
open class BleWriteMessage(blePackages: List<BlePackage>, var device: BleDevice?,internal var cmd: Int = -1) : BaseBleMessage(blePackages) {
    protected var writeFailCount = 0
    override fun onHandlerMessage(lock: ReentrantLock, condition: Condition) {
        // Returns without writing only when a device is given and is not connected; a null device
        // still goes on to write.
        if (device != null && !device!!.isConnected) return

        var iterator = blePackages.iterator()
        if (iterator != null) {
            // Only the first packet is written here; the rest are sent from onWriteSuccess, so
            // this call returns before the chain ends and the lock and condition are not used.
            writeBle(iterator, iterator.next())
        }
    }

    /**
     * Writes one packet's bytes to the characteristic from getChacUuid on the service from
     * getServiceUuid, and continues the chain from the callback.
     */
    private fun writeBle(iterator: Iterator<BlePackage>, writePkg: BlePackage) {
        BleHelper.getBle().writeByUuid(device,
                writePkg.toHexCmdToBytes(),
                getServiceUuid(),
                getChacUuid(),
                object : BleWriteCallback<BleDevice>() {
                    override fun onWriteSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
                        // Resetting here gives each packet its own retry allowance rather than one
                        // shared across the message.
                        writeFailCount = 0
                        if (iterator.hasNext()) {
                            writeBle(iterator, iterator.next())
                        }

                    }

                    // With a limit of 3, counts 0, 1 and 2 each trigger a re-send and raise the
                    // count to 3, so a packet is tried at most 4 times; after that, this packet
                    // and all later ones are not sent.
                    override fun onWriteFailed(device: BleDevice?, failedCode: Int) {
                        super.onWriteFailed(device, failedCode)

                        // retry the same package up to the configured limit
                        if (writeFailCount < BleConstant.BLE_FAIL_REWRITE_COUNT) {
                            writeBle(iterator, writePkg)
                            writeFailCount++
                        }
                    }


                })
    }

    override fun getChacUuid(): UUID {
        return BleConstant.UUID_WRITE
    }

    override fun onDestory() {
        super.onDestory()
    }
}
