/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (Ble.getBleRequest()): the GATT of a connection. */
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothGatt;

public class BleRequest {
    private final Ble<?> ble;

    BleRequest(Ble<?> ble) {
        this.ble = ble;
    }

    /** The GATT of the connection (or connection attempt) to that address, or null. */
    public BluetoothGatt getBluetoothGatt(String address) {
        return ble.gattOf(address);
    }
}
