/*
 * Turns one character into a 0/1 dot matrix by reading its glyph bytes from an app asset file.
 * drawGb2312String gets the character's two unsigned bytes from getByteCode, passes them to read
 * to fetch a 32-byte block, then unpacks it into a 16x16 grid. drawAsciiString reads a 16-byte
 * block at code*16 and unpacks it into 16x8. Both open assets through the Context taken from
 * AppInit when the object is built.
 */
package com.sydanor.app.lib.utils;

import android.content.Context;

import com.sydanor.app.init.AppInit;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

 public class Font16 {
    /**
     * These three sizes must agree: rows (16) times bytes per row (2) must equal the bytes read
     * per glyph (32), or the unpacking loop runs past the buffer.
     */
    int all_16_32 =  16;
    int all_2_4 =  2;
    int all_32_128 = 32;
    private Context context = AppInit.INSTANCE.getContext();
    private static final String ENCODE = "";
    private int[][] arr;

     /**
      * @param code 输入的字符
      * @param fileName 点阵数据文件名称
      * @return 点阵矩阵，出错时 arr[0][0] 为 -1
      */
    public int[][] drawGb2312String(String code,String fileName) {
        // A new grid is made on each call, so an error marker from an earlier call is not carried
        // over.
        arr = new int[all_16_32][all_16_32];
        int[] qw;
        byte[] bytes;
        try {
            // Only the first character is used. If it encodes to fewer than two bytes, getByteCode
            // throws, and the catch sets arr[0][0] to -1.
            qw = getByteCode(code.substring(0, 1));

            bytes = read(qw[0],qw[1],fileName);
        } catch (Exception e) {
            e.printStackTrace();
            arr[0][0] = -1;
            return arr;
        }
        //遍历矩阵，绘制字
        int a = 0;
        for (int i = 0; i < all_16_32; i++) {
            int j = 0;
            for (int ii = 0; ii < all_2_4; ii++) {
                for (int iii = 0; iii < 8; iii++) {
                    // Bits are read from the most significant bit down, so bit 7 of a byte becomes
                    // the leftmost pixel of that half-row.
                    int k = bytes[a] >> (7 - iii) & 0x1;
                    if (k == 1) {
                        arr[i][j] = 1;
                    } else {
                        arr[i][j] = 0;
                    }
                    j++;
                }
                a++;
            }
        }

        return arr;
    }

     /**
      * @param str  ascii字符 索引计算: index = 16 * code
      * @param fileName 点阵数据文件名称
      * @return 16x8 点阵矩阵
      */
    public int[][] drawAsciiString(String str,String fileName) throws IOException {
        char[] mask = {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};
        byte[] bytes = new byte[16];
        byte[] ascBytes = str.getBytes("ASCII");
        int[][] arr = new int[16][8];
        // The byte is masked to its unsigned value; for 'A' (65) the glyph starts at byte 1040.
        int index = (ascBytes[0]&0xFF)*16;
        //获取字模数据
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(fileName);
            is.skip(index);
            is.read(bytes);
        } catch (Exception e) {
            // A failed open or read is only logged, so the result is then an all-zero grid.
            e.printStackTrace();
        } finally {
            if(is != null){
                is.close();
            }
        }
        //解析字模数据
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 8; j++) {
                // With 8 columns, k / 8 is just i, so each row is one byte, tested bit by bit
                // through mask.
                int k = i * 8 + j;
                byte l = bytes[k / 8];
                int t = mask[k % 8] & l;
                if (t > 0) {
                    arr[i][j] = 1;
                } else {
                    arr[i][j] = 0;
                }
            }
        }
        return arr;
    }
    protected byte[] read(int qh, int wh, String fileName) throws Exception {
        byte[] bytes = null;

        InputStream fis = null;
        try {
            fis = context.getResources().getAssets().open(fileName);
            //得到字库文件中的偏移量
            qh = qh - 160;
            wh = wh - 160;
            // Each byte is reduced by 160 and then by 1 to give a zero-based row and column in a
            // 94-wide table. For example, bytes 176 and 161 give (15 * 94 + 0) * 32 = 45120.
            long offset = all_32_128 * ((qh - 1) * 94 + (wh - 1));
            fis.skip(offset);
            bytes = new byte[all_32_128];
            fis.read(bytes, 0, all_32_128);
            fis.close();
        } catch (Exception e) {
            throw e;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

     /**
      * 获取 字符的编码
      * @param qw 字符
      * @return 两个字节的无符号编码
      */
    protected int[] getByteCode(String qw) throws UnsupportedEncodingException {
        int[] bytes = new int[2];
        byte[] variable = qw.getBytes(ENCODE);
        // Java bytes are signed, so adding 256 maps -80 to 176 and keeps every result in the range
        // 0 to 255.
        if (variable[0] < 0) {
            bytes[0] = 256 + variable[0];
        } else {
            bytes[0] = variable[0];
        }
        if (variable[1] < 0) {
            bytes[1] = 256 + variable[1];
        } else {
            bytes[1] = variable[1];
        }
        return bytes;
    }
}
