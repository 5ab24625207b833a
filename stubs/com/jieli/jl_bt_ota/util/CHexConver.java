/* Stand-in for the unserved JieLi OTA library com.jieli.jl_bt_ota (util.CHexConver): the byte/int conversions the app
 * calls. */
package com.jieli.jl_bt_ota.util;

public final class CHexConver {
    private CHexConver() {}

    /** The byte as an unsigned value, 0..255. */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /** The low 8 bits of the value (256 becomes 0). */
    public static byte intToByte(int value) {
        return (byte) value;
    }
}
