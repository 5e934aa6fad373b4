package com.dortano.multicriteriasdk.blebooth;

/**
 * 设备适配器执行指令时的异常
 */
public class EasyBleException extends Exception {
}
