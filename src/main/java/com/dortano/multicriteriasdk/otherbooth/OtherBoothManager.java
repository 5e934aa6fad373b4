/*
 * Lazily created singleton subclass of BlueboothManager whose only override is the log tag.
 */
package com.dortano.multicriteriasdk.otherbooth;

import com.dortano.multicriteriasdk.bluebooth.BlueboothManager;

/**
 * 其它经典蓝牙设备（身份证读卡器）管理：与 BlueboothManager 相同的串口连接，单独一份设备与连接
 */
public class OtherBoothManager extends BlueboothManager {
    private static final String TAG = "OtherBoothManager";
    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile OtherBoothManager instance;

    public static OtherBoothManager getInstance() {
        if (instance == null) {
            synchronized (OtherBoothManager.class) {
                if (instance == null) {
                    instance = new OtherBoothManager();
                }
            }
        }
        return instance;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
