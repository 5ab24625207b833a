/*
 * Base type for queued BLE messages: it holds the packets to send, requires subclasses to handle
 * the message and name a characteristic, and defaults the service UUID to
 * BleConstant.UUID_SERVICE.
 */
package com.sydanor.net.lan.ble.message.abs

import com.sydanor.net.lan.ble.BleConstant
import com.sydanor.net.lan.ble.pojo.BlePackage

import java.util.UUID
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

abstract class BaseBleMessage(var blePackages: List<BlePackage>) {


    abstract fun onHandlerMessage(lock: ReentrantLock, condition: Condition)
    abstract fun getChacUuid(): UUID
    protected open fun getServiceUuid(): UUID {
        return BleConstant.UUID_SERVICE
    }


    /**
     * No-op by default; subclasses may override it for cleanup.
     */
    open fun onDestory() {}
}
