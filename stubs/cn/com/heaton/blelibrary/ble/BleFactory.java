/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (Ble.options().factory): makes the BleDevice objects. */
package cn.com.heaton.blelibrary.ble;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

public class BleFactory {
    public BleDevice create(String address, String name) {
        return new BleDevice(address, name);
    }
}
