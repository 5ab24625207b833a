/*
 * Keeps a single Device per deviceId in one process-wide, insertion-ordered map and tells two
 * groups of observers when devices are added or removed. The map is changed only inside its own
 * lock. The lifecycle call and the observer notification then run on the main thread, so an
 * observer sees a device only after its onCreate or onDestory has run. Lookups and loops read a
 * list copied under the lock, so an action may add or remove devices while the loop goes on. The
 * plain queries leave out ThirdDevice instances, and the "ContainThird" ones keep them.
 */
package com.sydanor.net.device

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.sydanor.common.utils.Observable2
import com.sydanor.net.device.abs.Device
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.abs.TcpNetAction
import com.sydanor.net.device.impl.G24Device
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.SingleWifiDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.device.impl.ZigBeeDevice
import com.sydanor.net.device.impl.third.ThirdDevice
import java.util.Observer

/**
 * 设备实例管理: 所有设备按 deviceId 保存; 添加时在主线程调用 onCreate 并通知添加观察者,
 * 移除时在主线程调用 onDestory 并通知移除观察者. 遍历都在副本上进行.
 */
object DeviceManage {

    /**
     * Insertion order is kept, so every list returned here follows the order in which devices were
     * added. Every read and write holds this map's monitor.
     */
    private val devices = LinkedHashMap<String?, Device>()
    private val addObservable = Observable2()
    private val rmObservable = Observable2()
    /**
     * The handler is lazy, so it is built only the first time work comes from a thread other than
     * the main one.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * On the main looper the work runs at once, before the caller returns. From any other thread
     * it is posted and runs later, so code right after addDevice on a worker thread cannot count
     * on onCreate having run.
     */
    private fun runOnMain(run: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) run() else mainHandler.post(run)
    }

    /**
     * The copy is made under the lock and the lock is released before callers loop. An action that
     * calls addDevice or rmDevice therefore cannot cause a ConcurrentModificationException.
     */
    private fun snapshot(): List<Device> = synchronized(devices) { devices.values.toList() }

    /**
     * An id that belongs to a ThirdDevice gives null here, even though the map holds it.
     */
    fun findDeviceById(id: String?): Device? =
        findDeviceContainThirdById(id)?.takeIf { it !is ThirdDevice }

    fun findDeviceById(type: DeviceNetType, id: String?): Device? =
        findDeviceById(id)?.takeIf { it.deviceNetType == type }

    fun findDeviceContainThirdById(id: String?): Device? {
        if (id == null) return null
        return synchronized(devices) { devices[id] }
    }

    /**
     * The match ignores case and returns the first device in insertion order. ThirdDevice
     * instances are never searched.
     */
    fun findDeviceByMacAddress(mac: String?): Device? {
        if (mac == null) return null
        return getAllDevice().firstOrNull { it.macAddress.equals(mac, true) }
    }

    /**
     * The check and the put happen in one lock, so two threads adding the same id cannot both
     * succeed. A duplicate id keeps the first instance, and the second one gets no onCreate and no
     * notification.
     */
    fun addDevice(d: Device) {
        val added = synchronized(devices) {
            if (devices.containsKey(d.deviceId)) false else {
                devices[d.deviceId] = d
                true
            }
        }
        if (added) {
            runOnMain {
                d.onCreate()
                addObservable.notifyObservers(d)
            }
        }
    }

    /**
     * 本地缓存恢复的设备
     */
    fun addLocalDevice(d: Device) = addDevice(d)

    fun rmDevice(id: String?) {
        // Only an id that was present goes on to onDestory. The instance taken out of the map is
        // the one destroyed, even if a new device is added under the same id before the posted
        // work runs.
        val removed = synchronized(devices) { devices.remove(id) } ?: return
        runOnMain {
            removed.onDestory()
            rmObservable.notifyObservers(removed)
        }
    }

    fun rmDevice(d: Device) = rmDevice(d.deviceId)

    fun getAllDevice(): List<Device> = snapshot().filter { it !is ThirdDevice }

    /**
     * Without the JvmName, Java would see this property's getter as getAllDevice(), which clashes
     * with the function above.
     */
    @get:JvmName("allDeviceList")
    val allDevice: List<Device> get() = getAllDevice()

    fun getAllDeviceContainThird(): List<Device> = snapshot()

    fun forEachDevice(action: (Device) -> Unit) {
        getAllDevice().forEach(action)
    }

    /**
     * An empty types array matches nothing, so the action never runs.
     */
    fun forEachDevice(vararg types: DeviceNetType, action: (Device) -> Unit) {
        getAllDevice().filter { types.contains(it.deviceNetType) }.forEach(action)
    }

    @JvmName("forEachDeviceOfTypes")
    fun forEachDevice(types: Array<DeviceNetType>, action: (Device) -> Unit) {
        // The array is spread back into the vararg overload.
        forEachDevice(*types, action = action)
    }

    /**
     * 没有隐藏标记之前, 与 forEachDevice(types) 相同
     */
    fun forEachDeviceIncludeHide(types: Array<DeviceNetType>, action: (Device) -> Unit) {
        forEachDevice(types, action)
    }

    fun forEachNetDevice(action: (Device) -> Unit) {
        getAllDevice().filter { it is TcpNetAction }.forEach(action)
    }

    fun getDeviceNum(type: DeviceNetType): Int = getAllDevice().count { it.deviceNetType == type }

    /**
     * Only ZigBeeDevice children whose parentDeviceId equals the gateway's deviceId are returned.
     * A gateway with a null deviceId matches children with a null parent.
     */
    fun getGateWaySubDevices(gw: Device): List<Device> =
        getAllDevice().filter { it is ZigBeeDevice && it.parentDeviceId == gw.deviceId }

    /**
     * 按网络类型编码创建设备(不加入管理)
     */
    fun newDevice(model: String?): Device? = when (model) {
        "00" -> SingleWifiDevice()
        "01" -> SingleBleDevice()
        "02" -> WifiBleDevice()
        "03" -> G24Device()
        "04" -> ZigBeeDevice()
        else -> null
    }

    fun observerAdd(o: Observer) = addObservable.addObserver(o)

    /**
     * A null lifecycle leaves the observer registered, with no automatic removal.
     */
    fun observerAdd(o: Observer, lifecycle: Lifecycle?) {
        addObservable.addObserver(o)
        bind(lifecycle) { addObservable.deleteObserver(o) }
    }

    fun observerRm(o: Observer) = rmObservable.addObserver(o)

    fun observerRm(o: Observer, lifecycle: Lifecycle?) {
        rmObservable.addObserver(o)
        bind(lifecycle) { rmObservable.deleteObserver(o) }
    }

    /**
     * Lifecycle observers must be added on the main thread, hence runOnMain. If the lifecycle is
     * already DESTROYED, removal happens at once, because a new observer would never receive
     * ON_DESTROY.
     */
    private fun bind(lifecycle: Lifecycle?, onDestroy: () -> Unit) {
        lifecycle ?: return
        runOnMain {
            if (lifecycle.currentState == Lifecycle.State.DESTROYED) onDestroy()
            else lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) onDestroy()
            })
        }
    }

    /**
     * 清理设备实例
     */
    fun clear() {
        // This loops over a copy that includes third devices. Each removal notifies the remove
        // observers on its own.
        getAllDeviceContainThird().forEach { rmDevice(it) }
    }
}
