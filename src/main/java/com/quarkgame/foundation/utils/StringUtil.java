/*
 * Decodes hex text to bytes: for example, "0aff" gives {10, -1}. With an odd length the last digit
 * is dropped, and a pair that is not hex throws NumberFormatException.
 */
package com.quarkgame.foundation.utils;

public class StringUtil {
    /**
     * Each two hex digits become one byte, in order.
     */
    public static byte[] hexString2bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
