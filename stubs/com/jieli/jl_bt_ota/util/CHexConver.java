/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (util.CHexConver): the byte/int conversions this app calls. */
package com.jieli.jl_bt_ota.util;

public final class CHexConver {
    private CHexConver() {}

    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    public static byte intToByte(int value) {
        return (byte) value;
    }
}
