/*
 * Drives BLE work through the library's Ble singleton and keeps per-address state in top-level
 * maps: address-to-id links, notify flags and retry counters. A connect call stores a retry limit
 * and delay for its address. It then posts a runnable to BleThreadConnectThread's handler, using
 * the interned address as the token. The runnable re-checks state when it runs, and each failed
 * attempt posts it again until the limit is reached. Between startConfigNet and endConfigNet, only
 * addresses flagged as config devices connect; the rest are parked in deferredConnects and
 * replayed by endConfigNet.
 */
package com.sydanor.net.lan.ble

import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.os.Handler
import com.sydanor.common.utils.Lg
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.status.BleCallbackListenerManage
import com.sydanor.net.lan.ble.status.BleScanListenerManage
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * bleMac与deviceId映射表<bleAddress, deviceId>
 */
val bleDeviceMacToIds = mutableMapOf<String, String?>()


/**
 * 映射表<deviceId, bleAddress>
 */
val bleDeviceIdToMacs = mutableMapOf<String, String>()

/**
 * note：_BleNotify扩展方法_
 */
val bleNotifySign = mutableMapOf<BleDevice, Boolean>()
/**
 * A device whose flag was never set reads as false.
 */
fun BleDevice.getEnableNotify() =
    bleNotifySign[this] ?: false

fun BleDevice.setEnableNotify(enable: Boolean) {
    bleNotifySign.put(this, enable)
}

/**
 * 蓝牙连接重连
 * 扩展方法
 */

private val connectRetryCount = mutableMapOf<String, Int>()

/**
 * Keyed by bleAddress, not by the BleDevice object, so every instance with the same address shares
 * one counter. An address with no entry reads as 0.
 */
var BleDevice.retryCount: Int
    get() {
        return connectRetryCount.get(this.bleAddress) ?: 0
    }
    set(value) {
        connectRetryCount.put(this.bleAddress, value)
    }


/**
 * 扩展属性
 */
var BleDevice.deviceId : String?
    get() {
        // Filled lazily from the scan record parsed for this address. If there is no record, or it
        // carries no id, the stored null makes the next read look it up again.
        if (bleDeviceMacToIds[this.bleAddress] == null) {
            bleDeviceMacToIds[this.bleAddress] = (
                    BleScanListenerManage.scanRecords[this.bleAddress] as BleScanPkgParser?
            )?.deviceId
        }
        return bleDeviceMacToIds[this.bleAddress]
    }
    set(value) {
        // A null value updates only the address-to-id map and leaves any old id-to-address entry
        // in place.
        bleDeviceMacToIds[this.bleAddress] = value
        value?.let {
            bleDeviceIdToMacs[value] = this.bleAddress
        }
    }


/**
 * 蓝牙操作入口: 扫描、连接(排队在 BleThreadConnectThread 上)、通知、配网期间暂停连接
 */
object BleHelper {

    /**
     * Without this name, the property getter would compile to getBle() and clash with the function
     * below on the JVM. Java callers therefore see bleOf().
     */
    @get:JvmName("bleOf")
    val ble: Ble<BleDevice>
        get() = Ble.getInstance()

    fun getBle(): Ble<BleDevice> = ble

    /**
     * The thread is started on first use, before its handler is read, because the handler is built
     * from the thread's looper.
     */
    private val connectHandler: Handler by lazy {
        if (!BleThreadConnectThread.isAlive) BleThreadConnectThread.start()
        BleThreadConnectThread.handler
    }

    /**
     * 扫描结果由库送到 BleCallbackListenerManage; 扫描失败只交给扫描回调, 这里转给它
     */
    private val scanCallback = object : BleScanCallback<BleDevice>() {
        override fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {}

        override fun onScanFailed(errorCode: Int) {
            BleCallbackListenerManage.onScanFailed(errorCode)
        }
    }

    fun startScan(timeout: Long = BleConstant.SCAN_TIMEOUT) {
        ble.startScan(scanCallback, timeout)
    }

    fun stopScan() {
        ble.stopScan()
    }

    // 重连次数上限与重连间隔 <mac, (retryCount, timeout)>
    private val connectLimits = ConcurrentHashMap<String, Pair<Int, Long>>()

    private val connectCallback = object : BleConnectCallback<BleDevice>() {
        override fun onConnectionChanged(device: BleDevice?) {
            // A successful connection resets the counter, so the next run of failures gets the
            // full limit again.
            if (device?.isConnected == true) device.retryCount = 0
        }

        override fun onConnectFailed(device: BleDevice?, errorCode: Int) {
            val mac = device?.bleAddress ?: return
            // Only addresses registered through connect() have limits; failures on any other
            // address are not retried.
            val (limit, timeout) = connectLimits[mac] ?: return
            // With limit 3 and timeout 8000, failures 1 to 3 raise the count to 1, 2 and 3 and
            // each posts a retry 8 s later. Failure 4 finds 3 < 3 false, resets the count to 0 and
            // stops, so there are four attempts in all.
            if (device.retryCount < limit) {
                device.retryCount++
                postConnect(mac, timeout)
            } else {
                device.retryCount = 0
            }
        }
    }

    /**
     * Written by callers on any thread and read inside runnables on the connect thread.
     */
    @Volatile
    private var isConfigNet = false

    // 配网期间推迟的连接
    private val deferredConnects = ConcurrentHashMap.newKeySet<String>()

    // 配网期间允许连接的配网设备
    private val configDeviceMacs = ConcurrentHashMap.newKeySet<String>()

    /**
     * 连接设备: 事件排队在连接线程上(以 mac 为 token); 配网期间只连接配网设备,
     * 其余推迟到 endConfigNet
     */
    fun connect(
        mac: String?,
        isConfigDevice: Boolean = false,
        retryCount: Int = 3,
        timeout: Long = BleConstant.DEVICE_RECONNECT_TIMEOUT,
        type: Int = 1
    ) {
        mac ?: return
        // Registered before the config check so that the runnable in postConnect also lets this
        // address through.
        if (isConfigDevice) configDeviceMacs.add(mac)
        if (isConfigNet && !isConfigDevice) {
            // Deferred addresses keep no limits here; endConfigNet replays them through connect
            // with the default arguments.
            deferredConnects.add(mac)
            return
        }
        Lg.d("ble connect $mac type:$type")
        // A later connect for the same address overwrites these limits, and onConnectFailed reads
        // them.
        connectLimits[mac] = Pair(retryCount, timeout)
        postConnect(mac, 0)
    }

    private fun postConnect(mac: String, delay: Long) {
        connectHandler.postAtTime({
            // These checks run when the event fires, not when it is posted, so state changes
            // during the delay are respected.
            if (isConnect(mac)) return@postAtTime
            if (isConfigNet && mac !in configDeviceMacs) {
                deferredConnects.add(mac)
                return@postAtTime
            }
            // cmd 1 返回 2 后的一段时间内不连接
            val device = DeviceManage.findDeviceByMacAddress(mac)
            // While connectTimeTag lies in the future, the attempt is dropped, not delayed;
            // nothing posts it again.
            if (device is SingleBleDevice && device.connectTimeTag > System.currentTimeMillis()) return@postAtTime
            // When the library holds no device for this address, one is made through the
            // configured factory before connecting by address.
            if (getBleDevice(mac) == null) Ble.options().factory.create(mac, "TT")
            ble.connect(mac, connectCallback)
        }, mac.intern(), SystemClock.uptimeMillis() + delay)
    }

    /**
     * 移除该 mac(为 null 时全部)尚未执行的连接事件
     */
    fun clearConnectEvent(mac: String? = null) {
        // the handler matches tokens by identity, so both sides use the interned mac
        connectHandler.removeCallbacksAndMessages(mac?.intern())
        // A null mac removes every pending event on the handler and every deferred address.
        if (mac == null) deferredConnects.clear() else deferredConnects.remove(mac)
    }

    fun disconnect(mac: String?) {
        ble.disconnect(getBleDevice(mac))
    }

    /**
     * False when the library has no device for the address.
     */
    fun isConnect(mac: String?): Boolean = getBleDevice(mac)?.isConnected == true

    fun getBleDevice(mac: String?): BleDevice? = ble.getBleDevice(mac)

    // 通知事件由库送到 BleCallbackListenerManage
    private val notifyCallback = object : BleNotifyCallback<BleDevice>() {
        override fun onChanged(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {}
    }

    fun enableNotify(device: BleDevice?, enable: Boolean) {
        // The guard reads the getEnableNotify flag, which neither enableNotify overload sets
        // itself, so repeated calls pass it until setEnableNotify records the state.
        if (device == null || device.getEnableNotify() == enable) return
        ble.enableNotify(device, enable, notifyCallback)
    }

    fun enableNotify(device: BleDevice?, enable: Boolean, serviceUuid: UUID, notifyUuid: UUID) {
        if (device == null || device.getEnableNotify() == enable) return
        ble.enableNotifyByUuid(device, enable, serviceUuid, notifyUuid, notifyCallback)
    }

    /**
     * 在配网的时候暂停连接设备; lifecycle 销毁时结束配网
     */
    fun startConfigNet(lifecycle: Lifecycle?) {
        // The flag is set even when lifecycle is null; in that case endConfigNet must be called
        // directly.
        isConfigNet = true
        lifecycle ?: return
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) endConfigNet()
        }
        // Lifecycle observers must be added on the main thread, so a call from another thread
        // posts the registration to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) lifecycle.addObserver(observer)
        else Handler(Looper.getMainLooper()).post { lifecycle.addObserver(observer) }
    }

    /**
     * 结束配网(继续之前连接断开等操作)
     */
    fun endConfigNet() {
        // The flag and both sets are cleared before the replay, so the connect calls below are not
        // deferred again.
        isConfigNet = false
        configDeviceMacs.clear()
        val macs = deferredConnects.toList()
        deferredConnects.clear()
        macs.forEach { connect(it) }
    }

    /**
     * 尝试连接设备
     */
    fun tryConnectAllDevice() {
        // A WifiBleDevice is connected only when isNeedUseBleOption is true, a SingleBleDevice
        // only when its net type is BLE, and every other device is skipped.
        DeviceManage.forEachDevice {
            if (it is WifiBleDevice) {
                if (it.isNeedUseBleOption()) connect(it.macAddress)
            } else if (it is SingleBleDevice && it.deviceNetType == DeviceNetType.BLE) {
                connect(it.macAddress)
            }
        }
    }
}
