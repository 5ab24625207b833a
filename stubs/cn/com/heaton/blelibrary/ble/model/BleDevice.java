/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (model.BleDevice): one peripheral as Ble knows it (address,
 * advertised name, connection state, last advertisement, values the app keeps on it with put/get). */
package cn.com.heaton.blelibrary.ble.model;

import android.bluetooth.BluetoothProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleDevice {
    private final String bleAddress;
    private volatile String bleName;
    private volatile String bleAlias;
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private volatile ScanRecord scanRecord;
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public BleDevice(String address, String name) {
        this.bleAddress = address;
        this.bleName = name;
    }

    public String getBleAddress() {
        return bleAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String bleName) {
        this.bleName = bleName;
    }

    public String getBleAlias() {
        return bleAlias;
    }

    public void setBleAlias(String bleAlias) {
        this.bleAlias = bleAlias;
    }

    /** One of BluetoothProfile.STATE_DISCONNECTED / STATE_CONNECTING / STATE_CONNECTED. */
    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    /** Connected and its services discovered. */
    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return connectionState == BluetoothProfile.STATE_CONNECTING;
    }

    public boolean isDisconnected() {
        return connectionState == BluetoothProfile.STATE_DISCONNECTED;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(ScanRecord scanRecord) {
        this.scanRecord = scanRecord;
    }

    /** Keeps a value on the device; a null value removes the key. */
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public String toString() {
        return "BleDevice{" + bleAddress + ", " + bleName + ", state=" + connectionState + "}";
    }
}
