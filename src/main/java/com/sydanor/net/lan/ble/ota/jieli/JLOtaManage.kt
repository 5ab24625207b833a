/*
 * Connects the JieLi OTA manager to the app's BLE library. The manager's connect, disconnect, send
 * and device-lookup hooks are carried out with BleHelper. BLE library events are passed back into
 * the manager: connection changes become status codes, notifications become received data, and MTU
 * results become MTU changes. The interface method startOTA stores the firmware path and callback
 * and registers this object under the device MAC in BleCallbackListenerManage. When services on
 * SERVER are discovered, notifications are enabled and the base manager's upgrade is started.
 * Upgrade events then flow back through the IUpgradeCallback methods to the stored
 * UpgradeCallback.
 */
package com.sydanor.net.lan.ble.ota.jieli

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log

import cn.com.heaton.blelibrary.ble.callback.BleMtuCallback
import cn.com.heaton.blelibrary.ble.callback.BleNotifyCallback
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice

import com.sydanor.common.utils.BgHandler
import com.sydanor.common.utils.Lg
import com.sydanor.common.utils.toJson
import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.init.NetInitImpl
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.BleWrapperCallback2
import com.sydanor.net.lan.ble.status.BleCallbackListenerManage
import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.util.JL_Log

import java.util.UUID

class JLOtaManage(private val singleBleDevice: SingleBleDevice?): BluetoothOTAManager(NetInitImpl.context),
    JLOtaHandler,
    BleWrapperCallback2,
    IUpgradeCallback {

    /**
     * Service, notify-characteristic and write-characteristic UUIDs used for all OTA traffic.
     */
    companion object {
        val SERVER = UUID.fromString("0000ae00-0000-1000-8000-00805F9B34FB")
        val CHARACTERISTIC_NOTIFY = UUID.fromString("0000ae02-0000-1000-8000-00805F9B34FB")
        val CHARACTERISTIC_WRITE = UUID.fromString("0000ae01-0000-1000-8000-00805F9B34FB")
    }

    private var bluetoothGatt: BluetoothGatt? = null
    init {
        val configure = BluetoothOTAConfigure()
        configure.setPriority(0)
        configure.setUseReconnect(true)
        configure.setUseAuthDevice(false)
        configure.setMtu(20)
        configure.setNeedChangeMtu(true)
        configure.setUseJLServer(false)
        // JieLi library logging follows the app's debug flag.
        JL_Log.setLog(Lg.isDebug)
        configure(configure)

        // Only when the BLE library already holds a GATT for this MAC is the manager told about
        // the connection, using code 1, the same code onConnectionChanged reports last for a
        // connected device.
        if(getBluetoothGatt()?.device!=null){
            onBtDeviceConnection(getBluetoothGatt()?.device,1)
            BleHelper.getBle().setMTU(getBluetoothGatt()?.device?.address,20,object : BleMtuCallback<BleDevice>() {
                override fun onMtuChanged(device: BleDevice?, mtu: Int, status: Int) {
                    super.onMtuChanged(device, mtu, status)
                    // The library's status is dropped; the manager always receives status 0.
                    this@JLOtaManage.onMtuChanged(getBluetoothGatt(), mtu, 0)
                }
            })
        }
    }
    /**
     * Looks up the GATT by the wrapped device's MAC address.
     */
    private fun getBluetoothGatt():BluetoothGatt?{
        return BleHelper.getBle().bleRequest.getBluetoothGatt(singleBleDevice?.macAddress)
    }
    /**
     * Requires the wrapped bleDevice to hold a "gatt" entry; a null result makes the non-null cast
     * throw.
     */
    override fun getConnectedBluetoothGatt(): BluetoothGatt{
        return singleBleDevice?.bleDevice?.get("gatt")as BluetoothGatt
    }

    /**
     * The device argument is ignored; the wrapped device is always the one disconnected.
     */
    override fun disconnectBluetoothDevice(device: BluetoothDevice?) {
        BleHelper.getBle().disconnect(singleBleDevice?.bleDevice)
    }

    override fun getConnectedDevice(): BluetoothDevice {
        return getConnectedBluetoothGatt().device
    }

    override fun connectBluetoothDevice(device: BluetoothDevice?) {
        BleHelper.getBle().connect(device?.address, null)
    }

    /**
     * Returns true as soon as the write is queued; the write's outcome is only logged and never
     * reaches the manager.
     */
    override fun sendDataToDevice(device: BluetoothDevice?, data: ByteArray?): Boolean {
        BleHelper.getBle().writeByUuid(
            singleBleDevice?.bleDevice,
            data,
            SERVER, CHARACTERISTIC_WRITE,
            object : BleWriteCallback<BleDevice>() {
                override fun onWriteSuccess(
                    device: BleDevice?,
                    characteristic: BluetoothGattCharacteristic?
                ) {
                    Lg.d("更新:Ota onWriteSuccess")
                }

                override fun onWriteFailed(device: BleDevice?, failedCode: Int) {
                    super.onWriteFailed(device, failedCode)
                    Lg.d("更新:Ota otaonWriteFailed:${failedCode}")
                }

            })


        return true
    }

    override fun onServicesDiscovered(
        device: BleDevice?,
        gatt: BluetoothGatt?
    ) {
        super.onServicesDiscovered(device, gatt)
        // Starts only when the discovered GATT exposes the SERVER service.
        if (gatt != null && gatt.getService(SERVER) != null) {
            // Together with onNotifySuccess, this delayed call means the base startOTA(this) can
            // run twice: once about 3000 ms later and once when notifications are enabled.
            BgHandler.handler.postDelayed({
                startOTA(this)
            },3000)
            BleHelper.getBle().enableNotifyByUuid(
                device, true, SERVER,
                CHARACTERISTIC_NOTIFY,
                object : BleNotifyCallback<BleDevice>() {
                    override fun onChanged(
                        device: BleDevice?,
                        characteristic: BluetoothGattCharacteristic?
                    ) {
                        Lg.d("更新:Ota onChanged:" + Conversion.bytes2StrHex(characteristic?.value))
                        // The device is taken from the "gatt" entry of the notifying BleDevice and
                        // cast without a null check.
                        onReceiveDeviceData(
                            (device?.get("gatt")as BluetoothGatt).device,
                            characteristic?.value
                        );
                    }

                    override fun onNotifySuccess(device: BleDevice?) {
                        super.onNotifySuccess(device)

                        startOTA(this@JLOtaManage)
                        Lg.d("更新:Ota onNotifySuccess:" + device?.bleAddress)
                    }

                    override fun onNotifyCanceled(device: BleDevice?) {
                        super.onNotifyCanceled(device)
                        Lg.d("更新:Ota onNotifyCanceled:" + device?.bleAddress)
                    }

                    override fun onNotifyFailed(
                        device: BleDevice?,
                        failedCode: Int
                    ) {
                        super.onNotifyFailed(device, failedCode)
                        Lg.d("更新:Ota onNotifyFailed:" + device?.bleAddress)
                    }
                })
        }
    }

    override fun onBtDeviceConnection(
        device: BluetoothDevice?,
        status: Int
    ) {
        super.onBtDeviceConnection(device, status)
    }


    /**
     * Maps library state to codes in this order: connecting gives 3 and rebinds the wrapped
     * device, connected gives 4 then 1, and disconnected but not connecting gives 0.
     */
    override fun onConnectionChanged(device: BleDevice?) {
        super.onConnectionChanged(device)


        if (device != null && device.isConnecting()) {
            // Rebinding makes getConnectedBluetoothGatt read this device's "gatt" entry.
            singleBleDevice?.bleDevice = device
            onBtDeviceConnection(getConnectedDevice(), 3)
        } else if (device != null && device.isConnected) {
            onBtDeviceConnection(getConnectedDevice(), 4)
            onBtDeviceConnection(getConnectedDevice(), 1)
        } else if (device != null && device.isDisconnected && !device.isConnecting) {
            onBtDeviceConnection(getConnectedDevice(), 0)
        }
    }
    /**
     * Every failed connection reports code 2, whatever errorCode is.
     */
    override fun onConnectFailed(device: BleDevice?, errorCode: Int) {
        onBtDeviceConnection(getConnectedDevice(), 2)
    }

    override fun onChanged(
        device: BleDevice?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        super.onChanged(device, characteristic)
        // Unlike the notify callback, this uses the GATT looked up by MAC, not the argument
        // device.
        onReceiveDeviceData(
            getBluetoothGatt()?.device,
            characteristic?.value
        );
    }


    override fun onMtuChanged(
        device: BleDevice?,
        mtu: Int,
        status: Int
    ) {
        // Passing a BluetoothGatt selects the manager's own onMtuChanged overload, not this
        // method.
        onMtuChanged(getBluetoothGatt(), mtu, status)
    }



    /*************************************UpgradeCallback********************************/

    private var upgradeCallback: UpgradeCallback? = null
    /**
     * This and the following upgrade events are dropped until startOTA(path, callback) stores a
     * callback.
     */
    override fun onCancelOTA() {
        upgradeCallback?.onCancelOTA()
    }

    override fun onNeedReconnect(device: String?) {

        upgradeCallback?.onNeedReconnect(device)
    }

    override fun onStopOTA() {
        upgradeCallback?.onStopOTA()
    }

    override fun onProgress(total: Int, progress: Float) {
        upgradeCallback?.onProgress(total,progress)
    }

    override fun onStartOTA() {
        upgradeCallback?.onStartOTA()
    }

    override fun onError(baseError: BaseError?) {
        // Logs the error as JSON before passing it on.
        Log.e("JL_OTA", "onStartOTA:升级异常 ${baseError?.toJson()}");
        upgradeCallback?.onError(baseError)
    }



    /**
     * Does not start the upgrade itself; it sets up the path, callback and listener that the
     * service-discovery path relies on.
     */
    override fun startOTA(path: String,upgradeCallback: UpgradeCallback) {
        getBluetoothOption().setFirmwareFilePath(path)
        this.upgradeCallback= upgradeCallback
        // Registration is skipped when no GATT is found for the MAC, so BLE events are not routed
        // here.
        getBluetoothGatt()?.device?.address?.let {
            BleCallbackListenerManage.bleCallbackListeners.put(it, this)
        }
        singleBleDevice?.isOtaing = true
    }
}
