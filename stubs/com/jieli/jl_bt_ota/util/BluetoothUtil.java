/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (util.BluetoothUtil): Bluetooth address <-> bytes, the
 * members the app calls. */
package com.jieli.jl_bt_ota.util;

import java.util.Locale;

public final class BluetoothUtil {
    private BluetoothUtil() {}

    /** "AA:BB:CC:DD:EE:FF" (':' or '-' between the bytes, or none) to its 6 bytes, most significant first. */
    public static byte[] addressCovertToByteArray(String address) {
        String hex = address == null ? "" : address.replace(":", "").replace("-", "");
        if (hex.length() != 12) throw new IllegalArgumentException("not a Bluetooth address: " + address);
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** 6 bytes, most significant first, to "AA:BB:CC:DD:EE:FF" (upper case, as Android writes addresses). */
    public static String hexDataCovetToAddress(byte[] bytes) {
        if (bytes == null || bytes.length != 6) throw new IllegalArgumentException("a Bluetooth address has 6 bytes");
        StringBuilder builder = new StringBuilder(17);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) builder.append(':');
            builder.append(String.format(Locale.ROOT, "%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }
}
