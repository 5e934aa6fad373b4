/*
 * Keeps one process-wide receiver for device broadcasts and fans each event out to every
 * registered SnCallBack. init registers a SnDeviceReceiver on the application context with this
 * object as its callback, so broadcast data arrives in the three SnCallBack methods here, which
 * loop over mCallBacks. finish unregisters the receiver and drops all callbacks, and init must run
 * again before events flow.
 */
package com.dortano.multicriteriasdk;

import android.content.Context;
import android.os.Build;

import com.dortano.multicriteriasdk.bean.BaseDetectionData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.DeviceDetectionState;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.SnDeviceReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 接收 SnDeviceReceiver 发出的设备广播，转给每个已添加的 SnCallBack
 */
public class BroadCastmanager implements SnCallBack {
    private static final BroadCastmanager INSTANCE = new BroadCastmanager();
    /**
     * Copy-on-write so the dispatch loops can iterate while callbacks are added or cleared on
     * another thread without a ConcurrentModificationException.
     */
    private final List<SnCallBack> mCallBacks = new CopyOnWriteArrayList<>();
    private Context mContext;
    private SnDeviceReceiver mReceiver;

    public static BroadCastmanager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // 同一个 Application 重复初始化时不重复注册
        if (mReceiver != null && mContext == context.getApplicationContext()) return;
        // Re-initialising with a different application context first unregisters the receiver from
        // the old context, so it is not left registered in two places.
        if (mReceiver != null) mContext.unregisterReceiver(mReceiver);
        mContext = context.getApplicationContext();
        mReceiver = new SnDeviceReceiver(this);
        // From Android 13 (TIRAMISU) registration takes an export flag; RECEIVER_NOT_EXPORTED
        // keeps broadcasts from other apps from reaching the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mReceiver, SnDeviceReceiver.getIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, SnDeviceReceiver.getIntentFilter());
        }
    }

    public void addSnDeviceCallback(SnCallBack snCallBack) {
        // Null and already-added callbacks are ignored, so one listener never gets the same event
        // twice.
        if (snCallBack != null && !mCallBacks.contains(snCallBack))
            mCallBacks.add(snCallBack);
    }

    /**
     * 注销接收者并清空回调
     */
    public synchronized void finish() {
        // The null check lets finish run before init, or a second time, without unregistering
        // anything.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Callbacks are cleared even when no receiver was registered.
        mCallBacks.clear();
    }

    @Override
    public void onDataComing(SNDevice device, BaseDetectionData data) {
        // Delivers to callbacks in the order they were added, on the thread that received the
        // broadcast.
        for (SnCallBack callBack : mCallBacks) callBack.onDataComing(device, data);
    }

    @Override
    public void onDeviceStateChange(SNDevice device, BoothDeviceConnectState connectState) {
        for (SnCallBack callBack : mCallBacks) callBack.onDeviceStateChange(device, connectState);
    }

    @Override
    public void onDetectionStateChange(SNDevice device, DeviceDetectionState detectionState) {
        for (SnCallBack callBack : mCallBacks) callBack.onDetectionStateChange(device, detectionState);
    }
}
