/*
 * Serializable wrapper around one DetectionStateEnum value, which SnDeviceReceiver carries as an
 * intent extra and passes to the callback's onDetectionStateChange.
 */
package com.dortano.multicriteriasdk.entity;

import java.io.Serializable;

/**
 * 设备检测状态
 */
public class DeviceDetectionState implements Serializable {
    private final DetectionStateEnum status;

    public DeviceDetectionState(DetectionStateEnum status) {
        this.status = status;
    }

    public DetectionStateEnum getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "DeviceDetectionState{status=" + status + '}';
    }

    /**
     * Java serialization writes enum constants by name, so the receiver resolves the same
     * constant.
     */
    public enum DetectionStateEnum {
        /**
         * 设备关机
         */
        STATE_SHUTDOWN,
        /**
         * 设备时间设置成功
         */
        STATE_TIME_SET_SUCCESS
    }
}
