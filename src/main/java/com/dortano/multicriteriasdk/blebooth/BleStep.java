package com.dortano.multicriteriasdk.blebooth;

/**
 * 读写特征前后要执行的一步动作 (DeviceAdapter 的读写方法接收它)
 */
public interface BleStep {
}
