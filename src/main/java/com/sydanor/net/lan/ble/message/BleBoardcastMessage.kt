/*
 * Sends manufacturer data as a non-connectable BLE advertisement, and runs as a queued message on
 * the BLE worker. Each run stops the previous advertisement and starts a new one that times out
 * after 510 ms. The worker is then held on the shared condition for the same 510 ms, so the next
 * queued message waits until this broadcast window has passed.
 */
package com.sydanor.net.lan.ble.message

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import com.sydanor.net.lan.ble.BleConstant
import com.sydanor.net.lan.ble.message.abs.BaseBleMessage
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

open class BleBoardcastMessage(
    private var manufactoryId:Int,
    private var data:ByteArray
) : BaseBleMessage(mutableListOf()) {
    override fun getChacUuid(): UUID {
        return BleConstant.UUID_WRITE
    }

    override fun onHandlerMessage(lock: ReentrantLock, condition: Condition) {
        lock.lock()
        try {
            // The callback lives in the companion object, so this stops an advertisement started
            // by any earlier instance.
            BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser.stopAdvertising(advertiseCallback)
            var advertiseData = AdvertiseData.Builder().addManufacturerData(manufactoryId,data).build()
            var advertiseSet= AdvertiseSettings.Builder().setConnectable(false).setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).setTimeout(510).build()
            BluetoothAdapter.getDefaultAdapter().bluetoothLeAdvertiser.startAdvertising(advertiseSet,advertiseData,advertiseCallback)
            // Nothing in this class signals the condition, so the wait normally ends at the 510 ms
            // timeout.
            condition.await(500 + 10, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Releases the hold taken above and leaves the one that run holds.
            while (lock.holdCount >= 2) {
                lock.unlock()
            }
        }
    }

    override fun onDestory() {
        super.onDestory()
    }

    companion object{
        /**
         * Both overrides only call the base class, so a failed start goes unreported.
         */
        private val advertiseCallback= object : AdvertiseCallback(){
            override fun onStartFailure(errorCode: Int) {
                super.onStartFailure(errorCode)
            }

            override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
                super.onStartSuccess(settingsInEffect)
            }
        }
    }
}
