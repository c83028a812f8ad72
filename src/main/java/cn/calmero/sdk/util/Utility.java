/*
 * Converts between byte arrays and hex text; hex2byte accepts either case, and byte2hex always
 * writes two uppercase characters per byte.
 */
package cn.calmero.sdk.util;

/**
 * 十六进制与字节数组的转换
 */
public class Utility {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * @param hex 十六进制字符串（大小写均可）
     * @return 对应的字节数组
     */
    public static byte[] hex2byte(String hex) {
        // An odd length or a non-hex character throws IllegalArgumentException instead of
        // returning a partial array.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex.substring(2 * i, 2 * i + 2));
            }
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    /**
     * @param bytes 字节数组
     * @return 大写十六进制字符串
     */
    public static String byte2hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The shift keeps the sign bit, so the mask with 0x0F is needed: byte -1 gives FF, not
            // a negative index.
            hex.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return hex.toString();
    }
}
