package com.sydanor.net.lan.ble.ota.jieli.otanew

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import cn.com.heaton.blelibrary.ble.model.BleDevice
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.base.BaseError
import com.sydanor.net.api.NetApi
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.init.NetInitImpl
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.BleWrapperCallback2
import com.sydanor.net.lan.ble.ota.jieli.JLOtaManage
import com.sydanor.net.lan.ble.ota.jieli.UpgradeCallback
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 杰理升级入口: 按地址找到设备, 用 JLOtaManage 升级, 把连接事件转给 BleEventCallback
 */
object BleManager {

    fun getInstance() = this

    internal var otaManage: JLOtaManage? = null

    private val eventCallbacks = CopyOnWriteArrayList<BleEventCallback>()

    fun registerBleEventCallback(callback: BleEventCallback) {
        if (!eventCallbacks.contains(callback)) eventCallbacks.add(callback)
    }

    fun unregisterBleEventCallback(callback: BleEventCallback) {
        eventCallbacks.remove(callback)
    }

    /**
     * 连接设备并在发现服务后开始升级
     */
    fun StartJlOta(address: String?, firmwarePath: String, callback: IUpgradeCallback) {
        address ?: return
        val device = DeviceManage.findDeviceByMacAddress(address) as? SingleBleDevice
        val manage = JLOtaManage(device)
        otaManage = manage
        manage.startOTA(firmwarePath, object : UpgradeCallback {
            override fun onStartOTA() = callback.onStartOTA()
            override fun onNeedReconnect(mac_info: String?) = callback.onNeedReconnect(mac_info)
            override fun onProgress(progress: Int, update_progress: Float) = callback.onProgress(progress, update_progress)
            override fun onStopOTA() = callback.onStopOTA()
            override fun onCancelOTA() = callback.onCancelOTA()
            override fun onError(error: BaseError?) = callback.onError(error)
        })
        NetApi.addBleCallbackListener(address, Bridge(manage))
        BleHelper.connect(address, isConfigDevice = true)
    }

    /**
     * 设备重启进入升级模式后要重新连接的地址
     */
    fun setReconnectDevAddr(address: String) {
        otaManage?.let { NetApi.addBleCallbackListener(address, Bridge(it)) }
        BleHelper.connect(address, isConfigDevice = true)
    }

    private class Bridge(private val manage: JLOtaManage) : BleWrapperCallback2 by manage {
        override fun onConnectionChanged(device: BleDevice?) {
            manage.onConnectionChanged(device)
            val address = device?.bleAddress ?: return
            val manager = NetInitImpl.context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val gattDevice = manager?.adapter?.getRemoteDevice(address) ?: return
            val status = when {
                device?.isConnected == true -> BluetoothProfile.STATE_CONNECTED
                device?.isConnecting == true -> BluetoothProfile.STATE_CONNECTING
                else -> BluetoothProfile.STATE_DISCONNECTED
            }
            eventCallbacks.forEach { it.onBleConnection(gattDevice, status) }
        }
    }
}
