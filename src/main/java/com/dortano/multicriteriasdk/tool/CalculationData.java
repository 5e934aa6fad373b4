/*
 * Eagerly created singleton with a private constructor; it holds no state and declares only
 * getInstance.
 */
package com.dortano.multicriteriasdk.tool;

/**
 * 检测数据计算工具（单例）
 */
public class CalculationData {
    private static final CalculationData INSTANCE = new CalculationData();

    private CalculationData() {
    }

    public static CalculationData getInstance() {
        return INSTANCE;
    }
}
