/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (impl.BluetoothOTAManager): the members this app calls.
 * The subclass moves bytes over its own BLE link (sendDataToDevice / onReceiveDeviceData); this stand-in sends the firmware
 * file named in the configure in MTU-sized pieces, one piece after the device's answer to the previous one, and reports the
 * progress to the IUpgradeCallback. It does not speak the vendor's own upgrade protocol. */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public abstract class BluetoothOTAManager {
    public static final int ERROR_NOT_CONNECTED = 1;
    public static final int ERROR_FILE = 2;
    public static final int ERROR_SEND = 3;

    protected final Context context;
    private BluetoothOTAConfigure option = new BluetoothOTAConfigure();
    private IUpgradeCallback callback;
    private byte[] firmware;
    private int offset;
    private int mtu = 20;
    private boolean connected;
    private String reconnectAddr;

    public BluetoothOTAManager(Context context) {
        this.context = context;
    }

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract BluetoothDevice getConnectedDevice();

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void configure(BluetoothOTAConfigure configure) {
        option = configure;
        mtu = configure.getMtu();
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return option;
    }

    public void setReconnectAddr(String address) {
        reconnectAddr = address;
    }

    public String getReconnectAddr() {
        return reconnectAddr;
    }

    /** status: 1 or 4 connected, 3 connecting, 0 disconnected, 2 connect failed. */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        boolean was = connected;
        connected = status == 1 || status == 4;
        if (was && !connected && callback != null && firmware != null && offset < firmware.length) {
            if (option.isUseReconnect() && device != null) {
                callback.onNeedReconnect(device.getAddress());
            } else {
                fail(ERROR_NOT_CONNECTED, "device disconnected");
            }
        }
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && mtu > 3) this.mtu = mtu;
    }

    /** Every answer of the device moves the update on by one piece. */
    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        JL_Log.d("JL_OTA", "receive " + (data == null ? 0 : data.length));
        if (callback != null && firmware != null) sendNext();
    }

    public void startOTA(IUpgradeCallback callback) {
        this.callback = callback;
        String path = option.getFirmwareFilePath();
        try {
            firmware = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            fail(ERROR_FILE, "firmware not readable: " + path);
            return;
        }
        offset = 0;
        callback.onStartOTA();
        sendNext();
    }

    public void cancelOTA() {
        IUpgradeCallback cb = callback;
        reset();
        if (cb != null) cb.onCancelOTA();
    }

    public boolean isOTA() {
        return callback != null && firmware != null;
    }

    private synchronized void sendNext() {
        if (firmware == null || callback == null) return;
        if (offset >= firmware.length) {
            IUpgradeCallback cb = callback;
            reset();
            cb.onProgress(0, 100f);
            cb.onStopOTA();
            return;
        }
        int size = Math.min(Math.max(mtu - 3, 1), firmware.length - offset);
        byte[] piece = new byte[size];
        System.arraycopy(firmware, offset, piece, 0, size);
        BluetoothDevice device;
        try {
            device = getConnectedDevice();
        } catch (RuntimeException e) {
            fail(ERROR_NOT_CONNECTED, "no connected device");
            return;
        }
        if (!sendDataToDevice(device, piece)) {
            fail(ERROR_SEND, "write failed at " + offset);
            return;
        }
        offset += size;
        callback.onProgress(0, offset * 100f / firmware.length);
    }

    private void fail(int code, String message) {
        IUpgradeCallback cb = callback;
        reset();
        if (cb != null) cb.onError(new BaseError(code, message));
    }

    private void reset() {
        callback = null;
        firmware = null;
        offset = 0;
    }
}
