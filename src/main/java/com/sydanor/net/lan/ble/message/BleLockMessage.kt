/*
 * Writes a list of packages to a connected device in order, while the BLE worker blocks on the
 * shared condition. Each write is started from the success callback of the one before it. The
 * worker waits up to packageWaitMs per package; the last success, or running out of rewrites,
 * signals it to move on early and then invokes the success or failure hook. The waiting flag keeps
 * a late callback from waiting or signalling after the worker has already timed out and left.
 */
package com.sydanor.net.lan.ble.message

import android.bluetooth.BluetoothGattCharacteristic
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.sydanor.net.lan.ble.BleConstant
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.pojo.BlePackage
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock

/**
 * 支持带有锁条件的message
 */
open class BleLockMessage(
    blePackages:List<BlePackage>,
    device: BleDevice?,
    cmd:Int = -1,
    private val delayTime:Long = 0,
    private val failCallback:()->Unit = {},
    private val successCallback:()->Unit = {}
) : BleWriteMessage(blePackages,device,cmd) {


    override fun getChacUuid(): UUID {
        return BleConstant.UUID_WRITE
    }

    /**
     * The bytes written, one entry per package, and the wait allowed for each.
     */
    protected open fun packageBytes(): List<ByteArray> = blePackages.map { it.toHexCmdToBytes() }
    // Per package; three packages give the worker a wait of at most 600 ms.
    protected open val packageWaitMs: Long = 200

    // Set in onHandlerMessage before the first write, because the write callbacks read them.
    lateinit var condition: Condition
    lateinit var lock :ReentrantLock
    // True only while this message's worker is waiting; read and written under the lock.
    private var waiting = false

    override fun onHandlerMessage(lock: ReentrantLock, condition: Condition) {
        // Returns without locking, so run moves straight on to the next message.
        if(device==null||device?.isConnected!!.not()) return
        lock.lock()
        this.condition = condition
        this.lock = lock
        // Set under the lock before any write is issued, so the callbacks see it.
        waiting = true
        try {
            val bytes = packageBytes()
            var blePackageItor = bytes.iterator()
            if(blePackageItor!=null){
                // With no packages, next() throws NoSuchElementException; the catch prints it and
                // the message ends without waiting.
                val currentPackage = blePackageItor.next()
                writeBle(blePackageItor,currentPackage)
            }
            // 每个包最多等待200ms
            condition.await(packageWaitMs * bytes.size, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Cleared while await's reacquired hold is still held, so callbacks read it
            // consistently.
            waiting = false
            while (lock.holdCount >= 2) {
                lock.unlock()
            }
        }
    }

    private fun writeBle(blePackageItor:Iterator<ByteArray>, currentPackage: ByteArray) {
        BleHelper.ble.writeByUuid(
            device,
            currentPackage,
            getServiceUuid(),
            getChacUuid(),
            object : BleWriteCallback<BleDevice>() {

                override fun onWriteSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
                    // Resets the rewrite count, so each package gets its own rewrite budget.
                    writeFailCount = 0

                    if(blePackageItor.hasNext()){
                        val blePackage = blePackageItor.next()
                        writeBle(blePackageItor,blePackage)
                    }else{
                        // The lock is free only while the worker is inside await. If another
                        // thread holds it, no signal is sent and the worker waits out its timeout.
                        if (lock.isLocked.not()) {
                            lock.lock()
                            try {
                                // An optional pause before waking the worker; await releases the
                                // lock while it lasts.
                                if(delayTime>0 && waiting){
                                    condition.await(delayTime, TimeUnit.MILLISECONDS)
                                }
                                if (waiting) condition.signal()
                            } finally {
                                lock.unlock()
                            }
                        }
                        onSendSuccess()
                    }

                }
                override fun onWriteFailed(dev: BleDevice?, failType: Int) {
                    super.onWriteFailed(dev, failType)
                    // Rewrites the same package until BLE_FAIL_REWRITE_COUNT failures; after that
                    // the whole message fails.
                    if (writeFailCount < BleConstant.BLE_FAIL_REWRITE_COUNT) {
                        writeBle(blePackageItor,currentPackage)
                        writeFailCount++

                    }else{
                        if (lock.isLocked.not()) {
                            lock.lock()
                            try {
                                if (waiting) condition.signal()
                            } finally {
                                lock.unlock()
                            }
                        }
                        onSendFail()
                    }
                }
            }
        )
    }

    // Hooks that subclasses override; by default they call the constructor callbacks.
    open fun onSendFail() {
        failCallback()
    }

    open fun onSendSuccess() {
        successCallback()
    }
}
