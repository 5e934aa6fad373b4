/*
 * Mutable, serializable record of one result, with value, unit and the device's own result text
 * all kept as strings and null until their setters run.
 */
package com.dortano.multicriteriasdk.entity;

import java.io.Serializable;

/**
 * 单项结果：值、单位、原始结果
 */
public class ResutInfo implements Serializable {
    /**
     * Kept as text, so any numeric formatting such as fixed decimal places is left to the code
     * that reads it.
     */
    private String value;
    private String unit;
    private String indicatorOriginalResult;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getIndicatorOriginalResult() {
        return indicatorOriginalResult;
    }

    public void setIndicatorOriginalResult(String indicatorOriginalResult) {
        this.indicatorOriginalResult = indicatorOriginalResult;
    }
}
