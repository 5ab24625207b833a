/*
 * Acts as the single callback object for the BLE library and relays each event to two places: the
 * BleDeviceStatusInterceptor object and the BleWrapperCallback2 registered in bleCallbackListeners
 * under the device's bleAddress. Most device callbacks run the base implementation first, then the
 * interceptor, then the per-address listener. Scan failure, start, stop and the system Bluetooth
 * on/off events carry no device, so they reach only the interceptor. Ready and service-discovery
 * events also do extra work on the device before they are relayed, and service discovery finally
 * fires serverDiscoveryListener.
 */
package com.sydanor.net.lan.ble.status

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import cn.com.heaton.blelibrary.ble.callback.wrapper.BleWrapperCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.ScanRecord

import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.BleWrapperCallback2

object BleCallbackListenerManage : BleWrapperCallback<BleDevice>(), SystemBluetoothStatusCallback {

    /**
     * Holds one listener per address, so registering again under the same address replaces the
     * earlier one. The map is created on first access. A null device or null bleAddress finds no
     * entry, so for that event only the interceptor is told.
     */
    internal val bleCallbackListeners by lazy { mutableMapOf<String, BleWrapperCallback2>() }

    // Invoked once the GATT services of a device have been discovered
    internal var serverDiscoveryListener: (BleDevice) -> Unit = {}

    override fun onDescReadFailed(device: BleDevice?, failedCode: Int) {
        super.onDescReadFailed(device, failedCode)
        BleDeviceStatusInterceptor.onDescReadFailed(device, failedCode)
        bleCallbackListeners[device?.bleAddress]?.onDescReadFailed(device, failedCode)
    }

    override fun onReady(device: BleDevice?) {
        super.onReady(device)
        // Notifications are requested through BleHelper before the interceptor or the per-address
        // listener learns the device is ready, so both of them run after that request has been
        // issued.
        BleHelper.enableNotify(device, true)
        BleDeviceStatusInterceptor.onReady(device)
        bleCallbackListeners[device?.bleAddress]?.onReady(device)
    }

    override fun onWriteSuccess(
        device: BleDevice?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        super.onWriteSuccess(device, characteristic)
        BleDeviceStatusInterceptor.onWriteSuccess(device, characteristic)
        bleCallbackListeners[device?.bleAddress]?.onWriteSuccess(device, characteristic)
    }

    override fun onDescWriteFailed(device: BleDevice?, failedCode: Int) {
        super.onDescWriteFailed(device, failedCode)
        BleDeviceStatusInterceptor.onDescWriteFailed(device, failedCode)
        bleCallbackListeners[device?.bleAddress]?.onDescWriteFailed(device, failedCode)
    }

    override fun onMtuChanged(device: BleDevice?, mtu: Int, status: Int) {
        super.onMtuChanged(device, mtu, status)
        BleDeviceStatusInterceptor.onMtuChanged(device, mtu, status)
        bleCallbackListeners[device?.bleAddress]?.onMtuChanged(device, mtu, status)
    }

    override fun onParsedData(device: BleDevice?, scanRecord: ScanRecord?) {
        super.onParsedData(device, scanRecord)
        BleDeviceStatusInterceptor.onParsedData(device, scanRecord)
        bleCallbackListeners[device?.bleAddress]?.onParsedData(device, scanRecord)
    }

    /**
     * There is no device here, so no per-address listener can be looked up and only the
     * interceptor hears of the failure.
     */
    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        BleDeviceStatusInterceptor.onScanFailed(errorCode)
    }

    override fun onConnectionChanged(device: BleDevice?) {
        super.onConnectionChanged(device)
        BleDeviceStatusInterceptor.onConnectionChanged(device)
        bleCallbackListeners[device?.bleAddress]?.onConnectionChanged(device)
    }

    override fun onWriteFailed(device: BleDevice?, failedCode: Int) {
        super.onWriteFailed(device, failedCode)
        BleDeviceStatusInterceptor.onWriteFailed(device, failedCode)
        bleCallbackListeners[device?.bleAddress]?.onWriteFailed(device, failedCode)
    }

    override fun onNotifySuccess(device: BleDevice?) {
        super.onNotifySuccess(device)
        BleDeviceStatusInterceptor.onNotifySuccess(device)
        bleCallbackListeners[device?.bleAddress]?.onNotifySuccess(device)
    }

    override fun onNotifyCanceled(device: BleDevice?) {
        super.onNotifyCanceled(device)
        BleDeviceStatusInterceptor.onNotifyCanceled(device)
        bleCallbackListeners[device?.bleAddress]?.onNotifyCanceled(device)
    }

    override fun onDescReadSuccess(
        device: BleDevice?,
        descriptor: BluetoothGattDescriptor?
    ) {
        super.onDescReadSuccess(device, descriptor)
        BleDeviceStatusInterceptor.onDescReadSuccess(device, descriptor)
        bleCallbackListeners[device?.bleAddress]?.onDescReadSuccess(device, descriptor)
    }

    override fun onReadSuccess(
        device: BleDevice?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        super.onReadSuccess(device, characteristic)
        BleDeviceStatusInterceptor.onReadSuccess(device, characteristic)
        bleCallbackListeners[device?.bleAddress]?.onReadSuccess(device, characteristic)
    }

    override fun onServicesDiscovered(device: BleDevice?, gatt: BluetoothGatt?) {
        super.onServicesDiscovered(device, gatt)
        // Attaches the gatt to the device under the key "gatt" before anyone is notified, so the
        // interceptor, the listener and later code holding the same BleDevice can read it back
        // from the device.
        device?.put("gatt", gatt)
        BleDeviceStatusInterceptor.onServicesDiscovered(device, gatt)
        bleCallbackListeners[device?.bleAddress]?.onServicesDiscovered(device, gatt)

        // Runs last, after the interceptor and the per-address listener, and is skipped when
        // device is null. Because this is a single var, it reaches only the lambda assigned most
        // recently; the default lambda does nothing.
        device?.let {
            serverDiscoveryListener.invoke(it)
        }
    }

    override fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {
        super.onLeScan(device, rssi, scanRecord)
        // In scan results, the order differs from the other callbacks: the per-address listener is
        // called before the interceptor.
        bleCallbackListeners[device?.bleAddress]?.onLeScan(device, rssi, scanRecord)
        BleDeviceStatusInterceptor.onLeScan(device, rssi, scanRecord)
    }

    override fun onChanged(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
        super.onChanged(device, characteristic)
        BleDeviceStatusInterceptor.onChanged(device, characteristic)
        bleCallbackListeners[device?.bleAddress]?.onChanged(device, characteristic)
    }

    override fun onConnectFailed(device: BleDevice?, errorCode: Int) {
        super.onConnectFailed(device, errorCode)
        BleDeviceStatusInterceptor.onConnectFailed(device, errorCode)
        bleCallbackListeners[device?.bleAddress]?.onConnectFailed(device, errorCode)
    }

    override fun onReadFailed(device: BleDevice?, failedCode: Int) {
        super.onReadFailed(device, failedCode)
        BleDeviceStatusInterceptor.onReadFailed(device, failedCode)
        bleCallbackListeners[device?.bleAddress]?.onReadFailed(device, failedCode)
    }

    override fun onDescWriteSuccess(
        device: BleDevice?,
        descriptor: BluetoothGattDescriptor?
    ) {
        super.onDescWriteSuccess(device, descriptor)
        BleDeviceStatusInterceptor.onDescWriteSuccess(device, descriptor)
        bleCallbackListeners[device?.bleAddress]?.onDescWriteSuccess(device, descriptor)
    }

    override fun onNotifyFailed(device: BleDevice?, failedCode: Int) {
        BleDeviceStatusInterceptor.onNotifyFailed(device, failedCode)
        bleCallbackListeners[device?.bleAddress]?.onNotifyFailed(device, failedCode)
    }

    override fun onStop() {
        super.onStop()
        BleDeviceStatusInterceptor.onStop()
    }

    override fun onStart() {
        super.onStart()
        BleDeviceStatusInterceptor.onStart()
    }

    /**
     * These two come from SystemBluetoothStatusCallback rather than the BLE library base class.
     * They make no base call and are passed only to the interceptor.
     */
    override fun bluetoothOn() {
        BleDeviceStatusInterceptor.bluetoothOn()
    }

    override fun bluetoothOff() {
        BleDeviceStatusInterceptor.bluetoothOff()
    }
}
