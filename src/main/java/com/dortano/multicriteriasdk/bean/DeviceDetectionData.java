/*
 * Serializable holder for one detection's outcome: the test time, the project type, the indicator
 * results, and an error message and code, with plain getters and setters. Its doc says it is
 * turned into JSON and placed in BaseDetectionData.data, so consumers get it back by parsing that
 * string.
 */
package com.dortano.multicriteriasdk.bean;

import com.dortano.multicriteriasdk.entity.IndicatorResultsInfo;

import java.io.Serializable;

/**
 * 一次检测的结果（转为 JSON 后放入 BaseDetectionData.data）
 */
public class DeviceDetectionData implements Serializable {
    /**
     * 检测时间 yyyy-MM-dd HH:mm:ss
     */
    private String testTime;
    /**
     * 检测项目，见 ProjectType
     */
    private String type;
    /**
     * Structured indicator values, carried next to errorMsg and errorCode in the same object.
     */
    private IndicatorResultsInfo result;
    private String errorMsg;
    /**
     * Error code kept as text, unlike the int code in BaseDetectionData.
     */
    private String errorCode;

    public String getTestTime() {
        return testTime;
    }

    public void setTestTime(String testTime) {
        this.testTime = testTime;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IndicatorResultsInfo getResult() {
        return result;
    }

    public void setResult(IndicatorResultsInfo result) {
        this.result = result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
