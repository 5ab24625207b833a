/*
 * Runs one Jieli OTA upgrade at a time for a BLE device found by MAC address in DeviceManage.
 * StartJlOta drops any earlier upgrade, creates a JLOtaManage and makes it the BLE listener for
 * the device address, then connects. setReconnectDevAddr can later add the address the device
 * comes back on. Connection changes are turned into BluetoothDevice events for the registered
 * BleEventCallbacks. When the current upgrade stops, is cancelled or fails, end() takes the
 * listeners back, cancels the connect callback and drops every registered BleEventCallback.
 */
package com.sydanor.net.lan.ble.ota.jieli.otanew

import android.bluetooth.BluetoothManager
import android.content.Context
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.init.NetInitImpl
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.ota.jieli.JLOtaManage
import com.sydanor.net.lan.ble.ota.jieli.UpgradeCallback
import com.sydanor.net.lan.ble.status.BleCallbackListenerManage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 杰理升级入口: 按地址找到设备, 建 JLOtaManage 并把该地址的蓝牙事件交给它, 连接设备(发现服务后由 JLOtaManage
 * 开始升级); 连接状态转给登记的 BleEventCallback. 升级结束(完成、取消、出错)后交回事件并停止转发
 */
object BleManager {

    /**
     * This lets Java-style callers write BleManager.getInstance().
     */
    fun getInstance() = this

    /**
     * The field is volatile because OTA callbacks, connection events and OTAManager may read it on
     * threads other than the one that set it.
     */
    @Volatile
    internal var otaManage: JLOtaManage? = null

    private val eventCallbacks = CopyOnWriteArrayList<BleEventCallback>()

    // 事件交给 otaManage 的地址: 设备地址, 以及设备重启后换用的地址
    private val otaAddrs = CopyOnWriteArraySet<String>()

    /**
     * This single object is passed to connect and later to cancelCallback, so it can be cancelled
     * by identity.
     */
    private val connectCallback = object : BleConnectCallback<BleDevice>() {
        override fun onConnectionChanged(device: BleDevice?) {
            device ?: return
            // With no BluetoothManager or adapter, the event is dropped and no callback is told.
            val adapter = (NetInitImpl.context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            val remote = adapter?.getRemoteDevice(device.bleAddress) ?: return
            eventCallbacks.forEach { it.onBleConnection(remote, device.connectionState) }
        }
    }

    /**
     * addIfAbsent means that registering the same callback twice still delivers each event once.
     */
    fun registerBleEventCallback(callback: BleEventCallback) {
        eventCallbacks.addIfAbsent(callback)
    }

    fun StartJlOta(addr: String?, firmwarePath: String, cb: IUpgradeCallback) {
        val device = DeviceManage.findDeviceByMacAddress(addr) as? SingleBleDevice
        // The error goes only to cb. Any upgrade already running is left as it is.
        if (addr == null || device == null) {
            cb.onError(BaseError(BluetoothOTAManager.ERROR_NOT_CONNECTED, "no BLE device $addr"))
            return
        }
        // The previous upgrade's listeners are removed first. When its own stop or error callbacks
        // arrive later, end() sees that it is no longer current and does nothing.
        otaManage?.let { release(it) }
        val manage = NetApi.getNewJlOtaManage(device) as JLOtaManage
        otaManage = manage
        manage.startOTA(firmwarePath, object : UpgradeCallback {
            override fun onStartOTA() = cb.onStartOTA()

            override fun onNeedReconnect(mac_info: String?) = cb.onNeedReconnect(mac_info)

            override fun onProgress(progress: Int, update_progress: Float) = cb.onProgress(progress, update_progress)

            override fun onStopOTA() {
                end(manage)
                cb.onStopOTA()
            }

            override fun onCancelOTA() {
                end(manage)
                cb.onCancelOTA()
            }

            override fun onError(error: BaseError?) {
                end(manage)
                cb.onError(error)
            }
        })
        // The listener is registered before connecting, so the events of this connection reach the
        // new JLOtaManage.
        listen(addr, manage)
        BleHelper.getBle().connect(addr, connectCallback)
    }

    /**
     * devAddr 的设备重启后以 OTAManager.setReconnectAddr 的地址回来: 那个地址的事件也交给升级
     */
    fun setReconnectDevAddr(devAddr: String) {
        // This does nothing unless an upgrade is running and a reconnect address has been set
        // through OTAManager.
        val manage = otaManage ?: return
        val addr = manage.reconnectAddr ?: return
        // An address equal to the device address (ignoring case) is already being listened to.
        if (!addr.equals(devAddr, true)) listen(addr, manage)
    }

    private fun listen(addr: String, manage: JLOtaManage) {
        otaAddrs.add(addr)
        // This replaces any other listener for that address until release restores nothing. The
        // previous listener is not kept.
        BleCallbackListenerManage.bleCallbackListeners[addr] = manage
    }

    // 升级结束: 交回事件, 这次登记的 BleEventCallback 也不再转发(已被新升级替换的不再处理)
    private fun end(manage: JLOtaManage) {
        // This identity check keeps late callbacks from a replaced upgrade from tearing down the
        // newer one.
        if (otaManage !== manage) return
        release(manage)
        // Callbacks registered for this upgrade are dropped, so a caller must register again
        // before the next one.
        eventCallbacks.clear()
    }

    private fun release(manage: JLOtaManage) {
        // The two-argument remove deletes an entry only while it still maps to this JLOtaManage. A
        // listener that other code set later for the same address stays.
        otaAddrs.forEach { BleCallbackListenerManage.bleCallbackListeners.remove(it, manage) }
        otaAddrs.clear()
        BleHelper.getBle().cancelCallback(connectCallback)
        otaManage = null
    }
}
