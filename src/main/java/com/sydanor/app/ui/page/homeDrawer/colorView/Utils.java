/*
 * Color-int helpers: hex text of a color with or without its alpha byte, and making a color opaque
 * by setting its alpha to 0xFF.
 */
package com.sydanor.app.ui.page.homeDrawer.colorView;

/**
 * 颜色工具
 */
public class Utils {

    /**
     * 颜色的十六进制: withAlpha 为 AARRGGBB, 否则 RRGGBB
     */
    public static String toHexString(int color, boolean withAlpha) {
        if (withAlpha) {
            return String.format("%08X", color);
        }
        return String.format("%06X", color & 0xFFFFFF);
    }

    /**
     * 设备的颜色(不带透明度)转为色盘使用的不透明颜色
     */
    public static int reverseColor(int color) {
        return 0xFF000000 | color;
    }
}
