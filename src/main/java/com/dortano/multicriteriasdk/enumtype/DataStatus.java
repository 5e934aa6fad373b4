/*
 * Data-status constants, each pairing a numeric code with a description; only the real-time
 * status, code 1, exists.
 */
package com.dortano.multicriteriasdk.enumtype;

/**
 * 检测数据的状态
 */
public enum DataStatus {
    /**
     * 实时数据
     */
    REALTIMESTATUS(1, "实时数据");

    private final int code;
    private final String desc;

    DataStatus(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
