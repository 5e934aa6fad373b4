/*
 * Mutable, serializable holder for indicator results; its only slot is the tape-measure length, a
 * ResutInfo that stays null until set.
 */
package com.dortano.multicriteriasdk.entity;

import java.io.Serializable;

/**
 * 检测指标结果集合
 */
public class IndicatorResultsInfo implements Serializable {
    /**
     * 测量长度（卷尺）
     */
    private ResutInfo measiureLength;

    public ResutInfo getMeasiureLength() {
        return measiureLength;
    }

    public void setMeasiureLength(ResutInfo measiureLength) {
        this.measiureLength = measiureLength;
    }
}
