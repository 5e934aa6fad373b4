/*
 * Formats numeric text to a fixed number of decimal places, rounding half up through BigDecimal.
 */
package com.dortano.multicriteriasdk.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class StringUtil {
    /**
     * 数字文本按 digit 位小数输出（"012.5", 2 -> "12.50"），不是数字时返回空串
     */
    public static String getFloatResultByDigit(String value, int digit) {
        try {
            // toPlainString avoids exponent notation; a null value throws NullPointerException,
            // which is not caught here.
            return new BigDecimal(value.trim()).setScale(digit, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return "";
        }
    }
}
