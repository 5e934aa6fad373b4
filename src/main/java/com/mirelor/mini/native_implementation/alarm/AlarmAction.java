package com.mirelor.mini.native_implementation.alarm;

/**
 * DESC：闹铃动作常量
 */

public class AlarmAction {
    /**
     * 闹钟数据
     */
    public static final String REMINDER_BROADCAST = "com.mirelor.reminder.broadcast";

    /**
     * 闹钟提醒界面
     */
    public static final String REMINDER_LAUNCH = "com.mirelor.reminder.launch";

    /**
     * 调后一次闹钟 取消通知栏提示
     */
    public static final String REMINDER_AFTER_MEAL  = "com.mirelor.reminder.after.meal";

    /**
     * 关闭闹钟界面
     */
    public static final String REMINDER_ALARM_STOP = "com.mirelor.reminder.alarm.stop";

    /**
     * 延时闹钟
     */
    public static final String REMINDER_DELAYED = "com.mirelor.reminder.delayed.alarm";
}
