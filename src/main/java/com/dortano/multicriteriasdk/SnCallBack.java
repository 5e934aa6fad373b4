package com.dortano.multicriteriasdk;

import com.dortano.multicriteriasdk.bean.BaseDetectionData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.DeviceDetectionState;
import com.dortano.multicriteriasdk.entity.SNDevice;

/**
 * 设备数据与状态回调（主线程）
 */
public interface SnCallBack {
    /**
     * 收到检测数据
     */
    void onDataComing(SNDevice device, BaseDetectionData data);

    /**
     * 连接状态变化
     */
    void onDeviceStateChange(SNDevice device, BoothDeviceConnectState connectState);

    /**
     * 检测状态变化
     */
    void onDetectionStateChange(SNDevice device, DeviceDetectionState detectionState);
}
