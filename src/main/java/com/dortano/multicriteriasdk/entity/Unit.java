/*
 * Immutable holder for a unit's description text, fixed at construction.
 */
package com.dortano.multicriteriasdk.entity;

/**
 * 结果单位
 */
public class Unit {
    private final String desc;

    public Unit(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
