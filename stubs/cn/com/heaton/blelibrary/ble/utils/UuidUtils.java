/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (utils.UuidUtils): 16-bit Bluetooth SIG UUIDs on the base UUID. */
package cn.com.heaton.blelibrary.ble.utils;

public final class UuidUtils {
    private UuidUtils() {}

    /** "1910" -> "00001910-0000-1000-8000-00805f9b34fb" */
    public static String uuid16To128(String uuid16) {
        return "0000" + uuid16.toLowerCase() + "-0000-1000-8000-00805f9b34fb";
    }
}
