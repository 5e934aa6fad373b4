/*
 * Three named request codes, numbered 1 to 3, whose integer value getId returns.
 */
package com.mirelor.mini.native_implementation.alarm;

/**
 * 闹钟请求码
 */
public enum  AlarmCode {
    MONITOR_ALARM_CODE(1),
    LAUNCH_ALARM_CODE(2),
    DELAYED_ALARM_CODE(3);

    private int id;

    AlarmCode(int id){
        this.id = id;
    }

    public int getId(){
        return this.id;
    }
}
