/*
 * Combines the library's connect, notify, write, read, descriptor and MTU wrapper callbacks with
 * the system Bluetooth status callback into one interface. Every method has an empty default body,
 * so an implementer overrides only the events it cares about and can be passed wherever any of
 * those callback types is expected.
 */
package com.sydanor.net.lan.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import cn.com.heaton.blelibrary.ble.callback.wrapper.ConnectWrapperCallback
import cn.com.heaton.blelibrary.ble.callback.wrapper.DescWrapperCallback
import cn.com.heaton.blelibrary.ble.callback.wrapper.MtuWrapperCallback
import cn.com.heaton.blelibrary.ble.callback.wrapper.NotifyWrapperCallback
import cn.com.heaton.blelibrary.ble.callback.wrapper.ReadWrapperCallback
import cn.com.heaton.blelibrary.ble.callback.wrapper.WriteWrapperCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.ScanRecord
import com.sydanor.net.lan.ble.status.SystemBluetoothStatusCallback

interface BleWrapperCallback2 :
    ConnectWrapperCallback<BleDevice>,
    NotifyWrapperCallback<BleDevice>,
    WriteWrapperCallback<BleDevice>,
    ReadWrapperCallback<BleDevice>,
    DescWrapperCallback<BleDevice>,
    MtuWrapperCallback<BleDevice>,
    SystemBluetoothStatusCallback {

    /**
     * Adapter on and off events do nothing by default, so listeners that do not track adapter
     * state need not handle them.
     */
    override fun bluetoothOff() {}

    override fun bluetoothOn() {}

    /**
     * A characteristic change notification is ignored unless an implementer overrides this.
     */
    override fun onChanged(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {}

        override fun onConnectFailed(device: BleDevice?, errorCode: Int) {}

        override fun onConnectionChanged(device: BleDevice?) {}

        override fun onDescReadFailed(device: BleDevice?, failedCode: Int) {}

        override fun onDescReadSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {}

        override fun onDescWriteFailed(device: BleDevice?, failedCode: Int) {}

        override fun onDescWriteSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {}

        /**
         * Declared without override, so this is a new member of this interface rather than a
         * method inherited from the listed parents. Implementers get it as an empty function that
         * they may override.
         */
        fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {}

        override fun onMtuChanged(device: BleDevice?, mtu: Int, status: Int) {}

        override fun onNotifyCanceled(device: BleDevice?) {}

        override fun onNotifyFailed(device: BleDevice?, failedCode: Int) {}

        override fun onNotifySuccess(device: BleDevice?) {}

        /**
         * Also a new member, not an override. Scan record data is only seen by implementers that
         * override it.
         */
        fun onParsedData(device: BleDevice?, scanRecord: ScanRecord?) {}

        override fun onReadFailed(device: BleDevice?, failedCode: Int) {}

        override fun onReadSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {}

        override fun onReady(device: BleDevice?) {}

        override fun onServicesDiscovered(device: BleDevice?, gatt: BluetoothGatt?) {}

        override fun onWriteFailed(device: BleDevice?, failedCode: Int) {}

        override fun onWriteSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {}
}
