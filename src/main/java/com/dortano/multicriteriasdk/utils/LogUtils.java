/*
 * The plain methods write to Android's log only when the debug flag is on, while a() also reports
 * each line to an app-supplied listener held in a static field.
 */
package com.dortano.multicriteriasdk.utils;

import android.util.Log;

import com.dortano.multicriteriasdk.Constants;
import com.dortano.multicriteriasdk.entity.SNDevice;

/**
 * 日志：i/d/e 只在 Constants.DEBUG 时打印；a 的日志交给调用方设置的 LogListener
 */
public class LogUtils {
    /**
     * 由 MulticriteriaSDKManager.setLogHandler 设置，null 表示不回调
     */
    public static LogListener mLogListener;

    public interface LogListener {
        void onLog(String tag, String msg);
    }

    public static void i(String tag, String msg) {
        if (Constants.DEBUG) Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (Constants.DEBUG) Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (Constants.DEBUG) Log.e(tag, msg);
    }

    /**
     * 回调给调用方的日志，带上设备名和 mac
     */
    public static void a(String tag, SNDevice device, String msg) {
        // With a device, the text becomes "name(mac) msg"; it then goes through i, so it reaches
        // Android's log only in debug.
        if (device != null) msg = device.getName() + "(" + device.getMac() + ") " + msg;
        i(tag, msg);
        // Read once into a local, so a concurrent change to the static field between the null
        // check and the call cannot cause a NullPointerException.
        LogListener listener = mLogListener;
        if (listener != null) listener.onLog(tag, msg);
    }
}
