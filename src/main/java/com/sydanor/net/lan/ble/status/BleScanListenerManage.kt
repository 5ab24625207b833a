/*
 * Receives phone-side BLE scan callbacks, sends devices whose advertisement parses to the name TT
 * to deviceScanListeners and all others to thirdDeviceScanListeners. Parsed TT packets are cached
 * by device id and by address. Each reported address is remembered so repeats are dropped until
 * the next start, stop or scan failure clears that list.
 */
package com.sydanor.net.lan.ble.status

import android.util.LruCache

import cn.com.heaton.blelibrary.ble.callback.BleScanCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.sydanor.common.utils.tryCatch
import com.sydanor.net.lan.ble.parser.BleScanPkgParser

import java.lang.ref.WeakReference

/**
 *  手机本地扫描，非BLE通讯
 */
object BleScanListenerManage : BleScanCallback<BleDevice>() {

    /**
     * Holds up to 100 parsed packets, since each entry counts as 1; create returns null, so a
     * lookup miss yields null rather than adding an entry.
     */
    var scanRecords: LruCache<String?, BleScanPkgParser?> =
        object : LruCache<String?, BleScanPkgParser?>(100) {

            override fun create(key: String?): BleScanPkgParser? {
                return null
            }


            override fun sizeOf(key: String?, value: BleScanPkgParser?): Int {
                return 1
            }

            override fun entryRemoved(
                evicted: Boolean,
                key: String?,
                oldValue: BleScanPkgParser?,
                newValue: BleScanPkgParser?
            ) {
            }
        }
    val deviceScanListeners: MutableSet<(BleScanPkgParser) -> Unit> by lazy { mutableSetOf() }

    val thirdDeviceScanListeners: MutableSet<(BleDevice, Int, ByteArray) -> Unit> by lazy {
        mutableSetOf()
    }
    val scanStatusListeners: MutableSet<(Boolean) -> Unit> by lazy { mutableSetOf() }

    val bleScanErrorListeners: MutableSet<(Int) -> Unit> by lazy { mutableSetOf() }

    /**
     * Addresses already reported in the current scan; cleared by onStart, onStop and onScanFailed.
     */
    internal val scanFilterRepeatDevice = mutableListOf<String>()


    override fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {
        if (scanFilterRepeatDevice.contains(device?.bleAddress)) {
            return
        }

        tryCatch {
            // This first parse only decides naming: an advertised name of TT rewrites the device
            // name, so the branch below takes the own-protocol path.
            BleScanPkgParser.parse(scanRecord)?.apply {
                if (this.deviceName == "TT") {
                    device?.bleName = "TT"
                }
            }
        }
        // 名称为 TT 的设备按自有协议解析，其余交给第三方监听
        if (device?.bleName == "TT") {
            BleScanPkgParser.parse(scanRecord)?.apply {
                scanRecords.put(this.deviceId, this)
                // The same parser object is stored under two keys, so it can be found by device id
                // or by address.
                scanRecords.put(device?.bleAddress, this)
                this.bleDevice = WeakReference(device)
                this.deviceMacByAndroid = device?.bleAddress ?: ""
                deviceScanListeners.forEach {
                    it.invoke(this)
                }
            }
        } else {
            if (device != null && scanRecord != null) {
                thirdDeviceScanListeners.forEach {
                    it.invoke(device, rssi, scanRecord)
                }
            }
        }
        // Recorded after dispatch; a null address is never recorded, so such devices are reported
        // again on every callback.
        device?.bleAddress?.apply {
            scanFilterRepeatDevice.add(this)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        scanFilterRepeatDevice.clear()
        bleScanErrorListeners.forEach {
            it.invoke(errorCode)
        }
    }

    override fun onStart() {
        super.onStart()
        scanFilterRepeatDevice.clear()
        scanStatusListeners.forEach {
            it.invoke(true)
        }
    }

    override fun onStop() {
        super.onStop()
        scanFilterRepeatDevice.clear()
        scanStatusListeners.forEach {
            it.invoke(false)
        }
    }

}
