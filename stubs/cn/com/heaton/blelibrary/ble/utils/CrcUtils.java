/* Stand-in for the unserved BLE library cn.com.heaton.blelibrary (utils.CrcUtils): the CRC-16 the app calls. */
package cn.com.heaton.blelibrary.ble.utils;

public final class CrcUtils {
    private CrcUtils() {}

    public static final class CRC16 {
        private CRC16() {}

        /** CRC-16/CCITT-FALSE: polynomial 0x1021, initial 0xFFFF, not reflected, no final xor ("123456789" -> 0x29B1). */
        public static int CRC16_CCITT_FALSE(byte[] bytes, int offset, int length) {
            int crc = 0xFFFF;
            for (int i = offset; i < offset + length; i++) {
                crc ^= (bytes[i] & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            return crc & 0xFFFF;
        }
    }
}
