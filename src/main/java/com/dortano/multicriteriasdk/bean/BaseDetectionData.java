/*
 * Serializable envelope handed to SnCallBack.onDataComing, holding a status code, a message and
 * the detection result as a JSON string, with plain getters and setters.
 */
package com.dortano.multicriteriasdk.bean;

import java.io.Serializable;

/**
 * 回调给调用方的检测数据：状态码、说明和 JSON 格式的检测结果
 */
public class BaseDetectionData implements Serializable {
    private int code;
    private String msg;
    /**
     * DeviceDetectionData 的 JSON
     */
    private String data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
