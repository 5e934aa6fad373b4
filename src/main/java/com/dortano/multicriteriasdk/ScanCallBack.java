package com.dortano.multicriteriasdk;

import android.bluetooth.BluetoothDevice;

/**
 * 设备扫描回调
 */
public interface ScanCallBack {
    /**
     * 扫描到名称匹配的设备
     */
    void getScanResult(BluetoothDevice device);

    /**
     * 扫描结束（超时或停止扫描）
     */
    void complete();

    /**
     * 扫描到的设备及其广播数据
     */
    void getData(BluetoothDevice device, byte[] bytes);
}
