/* Stand-in for the classic-Bluetooth library that com.sydanor.net.lan.bt.bluetooth re-packaged: the events BTManager sends
 * to every registered observer (data read, data written, connection state, bond state). */
package com.sydanor.net.lan.bt.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface EventObserver {
    default void onRead(BluetoothDevice device, byte[] value) {}

    default void onWrite(BluetoothDevice device, String tag, byte[] value, boolean success) {}

    /** state: Connection.STATE_* */
    default void onConnectionStateChanged(BluetoothDevice device, int state) {}

    default void onBondStateChanged(BluetoothDevice device, boolean bonded) {}
}
