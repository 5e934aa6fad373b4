/*
 * Formats the current time as text, building a new SimpleDateFormat per call so no threads share
 * one formatter.
 */
package com.dortano.multicriteriasdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimerHelper {
    /**
     * 当前时间，精确到秒：yyyy-MM-dd HH:mm:ss
     */
    public static String getNowSystemTimeToSecond() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }
}
