/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (model.ScanRecord): the last advertisement of a device as the
 * system's android.bluetooth.le.ScanRecord parsed it. */
package cn.com.heaton.blelibrary.ble.model;

public class ScanRecord {
    private final byte[] bytes;
    private final String deviceName;

    public ScanRecord(byte[] bytes, String deviceName) {
        this.bytes = bytes;
        this.deviceName = deviceName;
    }

    public static ScanRecord of(android.bluetooth.le.ScanRecord record) {
        return record == null ? new ScanRecord(new byte[0], null) : new ScanRecord(record.getBytes(), record.getDeviceName());
    }

    /** The raw advertisement and scan response. */
    public byte[] getBytes() {
        return bytes;
    }

    /** The complete or shortened local name, if advertised. */
    public String getDeviceName() {
        return deviceName;
    }
}
