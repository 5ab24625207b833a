/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (util.BluetoothUtil): the address conversions the app
 * calls ("AA:BB:CC:DD:EE:FF" <-> its 6 bytes). */
package com.jieli.jl_bt_ota.util;

public final class BluetoothUtil {
    private BluetoothUtil() {}

    public static byte[] addressCovertToByteArray(String address) {
        String[] parts = address.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        return bytes;
    }

    public static String hexDataCovetToAddress(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
