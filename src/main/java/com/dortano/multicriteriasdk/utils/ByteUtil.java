/*
 * Converts between byte arrays and hex text. Encoding maps each byte's high and low nibble through
 * an uppercase table, decoding parses two characters per byte, and hexToString reads the decoded
 * bytes as ASCII.
 */
package com.dortano.multicriteriasdk.utils;

import java.nio.charset.StandardCharsets;

/**
 * 字节与十六进制字符串转换
 */
public class ByteUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转大写十六进制字符串，无分隔符
     */
    public static String bytes2HexString(byte[] bytes) {
        // Null gives an empty string rather than an exception, as does an empty array.
        if (bytes == null) return "";
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: byte 0xA5 (-91) shifts to -6, and -6 & 0x0F is 10,
            // giving 'A'.
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static String bytesToHexString(byte[] bytes) {
        return bytes2HexString(bytes);
    }

    /**
     * 十六进制字符串转字节数组（两个字符一个字节）
     */
    public static byte[] hexString2Bytes(String hex) {
        // An odd-length string drops its last character; a non-hex pair throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * 整数转十六进制字符串，补足偶数位（5 -> "05"）
     */
    public static String intToHex(int value) {
        // Negative values give their 32-bit two's-complement form, e.g. -1 gives "ffffffff", and
        // letters are lowercase, unlike bytes2HexString.
        String hex = Integer.toHexString(value);
        return hex.length() % 2 == 0 ? hex : "0" + hex;
    }

    /**
     * 十六进制字符串按字节转为文本（"3132" -> "12"）
     */
    public static String hexToString(String hex) {
        return new String(hexString2Bytes(hex), StandardCharsets.US_ASCII);
    }
}
