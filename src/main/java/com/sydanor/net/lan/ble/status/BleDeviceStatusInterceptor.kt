/*
 * Receives every callback from the BLE library plus system Bluetooth on/off events, and routes
 * each one onward. Per-device callbacks resolve the managed device through DeviceManage and reach
 * it only when it is a SingleBleDevice in BLE mode or a WifiBleDevice, with BLE enabled. Scan
 * start, stop and failure events, and every advertisement, go to BleScanListenerManage.
 * Characteristic notifications are also fed into one shared packet assembler, and finished
 * payloads are dispatched as command results. Bluetooth on/off events fan out to devices
 * implementing SystemBluetoothStatusCallback and to the listeners held by BleOnOrOffManage.
 */
package com.sydanor.net.lan.ble.status

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

import cn.com.heaton.blelibrary.ble.callback.wrapper.BleWrapperCallback
import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.ScanRecord

import com.sydanor.common.utils.julio.Conversion
import com.sydanor.net.device.DeviceManage
import com.sydanor.net.device.abs.DeviceNetType
import com.sydanor.net.device.impl.SingleBleDevice
import com.sydanor.net.device.impl.WifiBleDevice
import com.sydanor.net.lan.ble.BleHelper
import com.sydanor.net.lan.ble.BleWrapperCallback2
import com.sydanor.net.lan.ble.deviceId
import com.sydanor.net.lan.ble.parser.BleAssemblyPkgParser
import com.sydanor.net.lan.ble.parser.BleCmdResultBuildParser
import com.sydanor.net.lan.ble.parser.BlePackageOrderConfusionExecption
import com.sydanor.net.lan.ble.parser.BleScanPkgParser
import com.sydanor.net.lan.ble.parser.CRC8VerifyException
import com.sydanor.net.lan.ble.pojo.BlePackage
import com.sydanor.net.lan.ble.setEnableNotify

/**
 * 蓝牙设备 所有回调拦截器
 */
object BleDeviceStatusInterceptor : BleWrapperCallback<BleDevice>(), SystemBluetoothStatusCallback {
    /**
     * Resolves the managed device from the id derived from the BleDevice and runs the callback at
     * most once, on that device. A null BleDevice or an unknown id calls nothing. Exceptions from
     * the callback are printed and swallowed, so a failing device handler does not propagate back
     * into the library's callback.
     */
    fun foreachListener(
        device: BleDevice?, callback: (BleWrapperCallback2) -> Unit
    ) {
        // Inside this block the name device refers to the managed device, which shadows the
        // BleDevice parameter.
        DeviceManage.findDeviceById(device?.deviceId)?.also { device ->
            if (device is SingleBleDevice && device.deviceNetType == DeviceNetType.BLE) {
                // Delivery is gated on bleIsEnable, so a device that has BLE disabled receives
                // none of the forwarded callbacks.
                if (device.bleIsEnable) {
                    try {
                        callback.invoke(device)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else if (device is WifiBleDevice) {
                if (device.bleIsEnable) {
                    try {
                        callback.invoke(device)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * This override and the similar ones below call the library default first, then pass the same
     * arguments to the matching device through foreachListener.
     */
    override fun onDescReadFailed(device: BleDevice?, failedCode: Int) {
        super.onDescReadFailed(device, failedCode)
        foreachListener(device) {
            it.onDescReadFailed(device, failedCode)
        }
    }

    override fun onReady(device: BleDevice?) {
        super.onReady(device)
        foreachListener(device) {
            it.onReady(device)
        }
    }

    override fun onWriteSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
        super.onWriteSuccess(device, characteristic)
        foreachListener(device) {
            it.onWriteSuccess(device, characteristic)
        }
    }

    override fun onDescWriteFailed(device: BleDevice?, failedCode: Int) {
        super.onDescWriteFailed(device, failedCode)
        foreachListener(device) {
            it.onDescWriteFailed(device, failedCode)
        }
    }

    override fun onMtuChanged(device: BleDevice?, mtu: Int, status: Int) {
        super.onMtuChanged(device, mtu, status)
        foreachListener(device) {
            it.onMtuChanged(device, mtu, status)
        }
    }

    override fun onParsedData(device: BleDevice?, scanRecord: ScanRecord?) {
        super.onParsedData(device, scanRecord)
        foreachListener(device) {
            it.onParsedData(device, scanRecord)
        }
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        // A scan failure carries no device, so it goes only to the scan listener manager.
        BleScanListenerManage.onScanFailed(errorCode)
    }

    override fun onConnectionChanged(device: BleDevice?) {
        super.onConnectionChanged(device)
        // The stored bleDevice is replaced with this callback's instance only on connect. On a
        // disconnect, or a null device, the previous reference is left unchanged.
        if (device != null && device.isConnected) {
            DeviceManage.findDeviceById(device.deviceId)?.also {
                if (it is SingleBleDevice && it.deviceNetType == DeviceNetType.BLE) {
                    it.bleDevice = device
                } else if (it is WifiBleDevice) {
                    it.bleDevice = device
                }
            }
        }
        // Listeners run after the reference is updated, so on connect they already see the new
        // instance.
        foreachListener(device) {
            it.onConnectionChanged(device)
        }
    }

    override fun onWriteFailed(device: BleDevice?, failedCode: Int) {
        super.onWriteFailed(device, failedCode)
        foreachListener(device) {
            it.onWriteFailed(device, failedCode)
        }
    }

    override fun onNotifySuccess(device: BleDevice?) {
        super.onNotifySuccess(device)
        foreachListener(device) {
            it.onNotifySuccess(device)
        }
        // The notify flag on the BleDevice is set only after every forwarded handler has returned.
        device?.setEnableNotify(true)
    }

    override fun onNotifyCanceled(device: BleDevice?) {
        super.onNotifyCanceled(device)
        foreachListener(device) {
            it.onNotifyCanceled(device)
        }
    }

    override fun onDescReadSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {
        super.onDescReadSuccess(device, descriptor)
        foreachListener(device) {
            it.onDescReadSuccess(device, descriptor)
        }
    }

    override fun onReadSuccess(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
        super.onReadSuccess(device, characteristic)
        foreachListener(device) {
            it.onReadSuccess(device, characteristic)
        }
        characteristic?.writeType
    }

    override fun onServicesDiscovered(device: BleDevice?, gatt: BluetoothGatt?) {
        super.onServicesDiscovered(device, gatt)
        // The gatt is stored on the BleDevice under the key "gatt" before listeners run, so they
        // can read it back from the device.
        device?.put("gatt", gatt)
        foreachListener(device) {
            it.onServicesDiscovered(device, gatt)
        }
    }

    override fun onLeScan(device: BleDevice?, rssi: Int, scanRecord: ByteArray?) {
        super.onLeScan(device, rssi, scanRecord)
        // Only advertisements named "TT" are parsed for a device id. A match is delivered if the
        // device implements BleWrapperCallback2, with no bleIsEnable check.
        if (device?.bleName == "TT") {
            DeviceManage.findDeviceById(BleScanPkgParser.parse(scanRecord)?.deviceId)?.also {
                if (it is BleWrapperCallback2) {
                    try {
                        it.onLeScan(device, rssi, scanRecord)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        // Every advertisement reaches the scan listener manager, whether it matched a device or
        // not.
        BleScanListenerManage.onLeScan(device, rssi, scanRecord)
    }

    /**
     * One assembler instance is shared by notifications from all devices and keeps partial packets
     * between onChanged calls.
     */
    private val bleAssemblyPkgParser by lazy { BleAssemblyPkgParser() }
    override fun onChanged(device: BleDevice?, characteristic: BluetoothGattCharacteristic?) {
        super.onChanged(device, characteristic)
        foreachListener(device) {
            it.onChanged(device, characteristic)
        }
        // Packets are assembled only when at least one unbound command listener is registered for
        // this device's address. Otherwise the notification bytes are just forwarded to the
        // device.
        BleCmdResultListenerManage.unbindDeviceCmdListeners[device?.bleAddress]?.takeIf { it.size > 0 }?.also {
            characteristic?.value?.also {
                try {
                    // Each notification is turned into a hex string, then into a BlePackage. While
                    // hasNext returns true the fragments keep buffering. For example, with a reply
                    // split across three notifications, the first two return true and the third
                    // returns false, which triggers dispatch of the assembled data.
                    if (!bleAssemblyPkgParser.hasNext(BlePackage.respDataToPkg(Conversion.bytes2StrHex(it)))) {
                        bleAssemblyPkgParser.getData()?.also {
                            // The protocol falls back to "01" when the device is not found or has
                            // no protocol set.
                            BleCmdResultBuildParser.parseAndDispatcher(device, it, DeviceManage.findDeviceById(device?.deviceId)?.deviceProtocol ?: "01")
                        }
                        // The assembler is reset after every complete message and in each catch
                        // below, so the next notification starts a fresh message instead of
                        // continuing a broken one.
                        bleAssemblyPkgParser.destory()
                    }
                } catch (e: CRC8VerifyException) {
                    e.printStackTrace()
                    bleAssemblyPkgParser.destory()
                } catch (execption: BlePackageOrderConfusionExecption) {
                    execption.printStackTrace()
                    bleAssemblyPkgParser.destory()
                } catch (e: Exception) {
                    e.printStackTrace()
                    bleAssemblyPkgParser.destory()
                }
            }
        }
    }

    override fun onConnectFailed(device: BleDevice?, errorCode: Int) {
        super.onConnectFailed(device, errorCode)
        foreachListener(device) {
            it.onConnectFailed(device, errorCode)
        }
    }

    override fun onReadFailed(device: BleDevice?, failedCode: Int) {
        super.onReadFailed(device, failedCode)
        foreachListener(device) {
            it.onReadFailed(device, failedCode)
        }
    }

    override fun onDescWriteSuccess(device: BleDevice?, descriptor: BluetoothGattDescriptor?) {
        super.onDescWriteSuccess(device, descriptor)
        foreachListener(device) {
            it.onDescWriteSuccess(device, descriptor)
        }
    }

    /**
     * Unlike the other overrides, this one does not call the library default before forwarding.
     */
    override fun onNotifyFailed(device: BleDevice?, failedCode: Int) {
        foreachListener(device) {
            it.onNotifyFailed(device, failedCode)
        }
        // The notify flag is cleared after the device handlers have run.
        device?.setEnableNotify(false)
    }

    override fun onStop() {
        super.onStop()
        BleScanListenerManage.onStop()
    }

    override fun onStart() {
        super.onStart()
        BleScanListenerManage.onStart()
    }

    override fun bluetoothOn() {
        // Scanning restarts before devices and listeners are told Bluetooth is on. Device
        // callbacks are not wrapped in a try, but each status listener's exception is caught
        // separately.
        BleHelper.startScan()
        DeviceManage.forEachDevice {
            if (it is SystemBluetoothStatusCallback) {
                it.bluetoothOn()
            }
        }
        BleOnOrOffManage.bleStatusListener.forEach {
            try {
                it.invoke(true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun bluetoothOff() {
        // Scanning is not stopped here. Devices are notified first, then every status listener
        // receives false.
        DeviceManage.forEachDevice {
            if (it is SystemBluetoothStatusCallback) {
                it.bluetoothOff()
            }
        }
        BleOnOrOffManage.bleStatusListener.forEach {
            try {
                it.invoke(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
