/* Stand-in for the classic-Bluetooth library that com.sydanor.net.lan.bt.bluetooth re-packaged: result of one
 * Connection.writeImmediately. */
package com.sydanor.net.lan.bt.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface WriteCallback {
    void onWrite(BluetoothDevice device, String tag, byte[] value, boolean success);
}
