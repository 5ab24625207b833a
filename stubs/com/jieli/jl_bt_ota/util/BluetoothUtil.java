/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (util.BluetoothUtil): the MAC address conversions this app calls, between "AA:BB:CC:DD:EE:FF" text and its six bytes. */
package com.jieli.jl_bt_ota.util;

import java.util.Locale;

public final class BluetoothUtil {
    private BluetoothUtil() {}

    public static byte[] addressCovertToByteArray(String address) {
        String[] parts = address.split(":");
        byte[] out = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return out;
    }

    public static String hexDataCovetToAddress(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
