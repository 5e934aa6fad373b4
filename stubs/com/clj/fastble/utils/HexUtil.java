// Stand-in for FastBle's com.clj.fastble.utils.HexUtil (not served): bytes as lower-case hex text.
package com.clj.fastble.utils;

public class HexUtil {
    public static String encodeHexStr(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
