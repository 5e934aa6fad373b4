/*
 * Moves device events through the app as broadcasts. The static send methods pack an SNDevice and
 * a value into an intent for one of three actions. An instance registered with getIntentFilter
 * unpacks the intent in onReceive and calls the matching SnCallBack method. All three actions put
 * the value under the same key, so only the action tells its type.
 */
package com.dortano.multicriteriasdk.msg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dortano.multicriteriasdk.SnCallBack;
import com.dortano.multicriteriasdk.bean.BaseDetectionData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.DeviceDetectionState;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.utils.LogUtils;

/**
 * 设备数据、连接状态、检测状态以应用内广播发出，由 BroadCastmanager 注册的接收者转给 SnCallBack
 */
public class SnDeviceReceiver extends BroadcastReceiver {
    private static final String TAG = "SnDeviceReceiver";
    private static final String ACTION_DATA = "com.dortano.multicriteriasdk.ACTION_DEVICE_DATA";
    private static final String ACTION_STATUS = "com.dortano.multicriteriasdk.ACTION_DEVICE_STATUS";
    private static final String ACTION_DETECTION_STATUS = "com.dortano.multicriteriasdk.ACTION_DEVICE_DETECTION_STATUS";
    private static final String EXTRA_DEVICE = "device";
    private static final String EXTRA_RAW = "raw";
    private static final String EXTRA_VALUE = "value";

    /**
     * Gets every forwarded event; with the default registerReceiver call, onReceive and so these
     * callbacks run on the main thread.
     */
    private final SnCallBack callBack;

    public SnDeviceReceiver(SnCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Names all three actions; a receiver registered with any narrower filter misses the events of
     * the actions left out.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DATA);
        filter.addAction(ACTION_STATUS);
        filter.addAction(ACTION_DETECTION_STATUS);
        return filter;
    }

    /**
     * 发送检测数据
     *
     * @param data 设备原始数据（十六进制）
     */
    public static void sendDeviceData(Context context, SNDevice device, String data, BaseDetectionData detectionData) {
        // The raw hex string is only logged on receipt and is never passed to the callback.
        send(context, new Intent(ACTION_DATA).putExtra(EXTRA_DEVICE, device).putExtra(EXTRA_RAW, data).putExtra(EXTRA_VALUE, detectionData));
    }

    /**
     * 发送连接状态
     */
    public static void sendDeviceStatus(Context context, SNDevice device, BoothDeviceConnectState state) {
        send(context, new Intent(ACTION_STATUS).putExtra(EXTRA_DEVICE, device).putExtra(EXTRA_VALUE, state));
    }

    /**
     * 发送检测状态
     */
    public static void sendDeviceDetectionStatus(Context context, SNDevice device, DeviceDetectionState state) {
        send(context, new Intent(ACTION_DETECTION_STATUS).putExtra(EXTRA_DEVICE, device).putExtra(EXTRA_VALUE, state));
    }

    private static void send(Context context, Intent intent) {
        // 只发给本应用
        intent.setPackage(context.getPackageName());
        // This is an ordinary asynchronous broadcast, so onReceive runs later and not inside this
        // call.
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read before branching because every action carries the device under the same key; an
        // intent with any other action is ignored after this read.
        SNDevice device = (SNDevice) intent.getSerializableExtra(EXTRA_DEVICE);
        String action = intent.getAction();
        if (ACTION_DATA.equals(action)) {
            LogUtils.i(TAG, "onReceive data: " + intent.getStringExtra(EXTRA_RAW));
            // The casts assume the sender used the matching send method; a value of another type
            // under this action throws ClassCastException here.
            callBack.onDataComing(device, (BaseDetectionData) intent.getSerializableExtra(EXTRA_VALUE));
        } else if (ACTION_STATUS.equals(action)) {
            callBack.onDeviceStateChange(device, (BoothDeviceConnectState) intent.getSerializableExtra(EXTRA_VALUE));
        } else if (ACTION_DETECTION_STATUS.equals(action)) {
            callBack.onDetectionStateChange(device, (DeviceDetectionState) intent.getSerializableExtra(EXTRA_VALUE));
        }
    }
}
