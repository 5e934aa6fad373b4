/*
 * Shows a full-screen overlay window for a firing alarm, above the lock screen, turning the screen
 * on and keeping it on. showAlarmDialog inflates the layout and adds it to the WindowManager. The
 * layout's close control broadcasts the stop action from AlarmAction and removes the window.
 * Adding this kind of window needs the overlay permission, and canDrawOverlays reports whether it
 * is granted so a caller can check it first.
 */
package com.mirelor.mini.native_implementation.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mirelor.mini.native_implementation.R;

/**
 * 全屏警报触发
 */

public class AlarmPlanDialog implements View.OnClickListener{
    private TextView alarmTitle, alarmTime, sure, delayed, monitorTest, monitorSure, monitorDate;
    private ListView mListView;
    private int point;
    private int type;
    private String uid;
    private String did;
    private LinearLayout listContainer;
    private LinearLayout drug_content;
    private LinearLayout monitor_content;
    private WindowManager wm;
    private Context context;
    private Intent intent;     //意图

    //悬浮窗视图
    private View view;

    public AlarmPlanDialog(Context context) {
        this.context = context;
    }

    /**
     * Each call inflates and adds a new window. The close listener removes whatever view holds at
     * click time, so after several calls it removes only the last one shown.
     */
    public void showAlarmDialog() {
        initView();
    }

    //定义弹出框类型
    @SuppressLint("InflateParams")
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context.getApplicationContext());

        // Inflated with the application context and no parent, so the root's own layout params are
        // dropped. The window size comes from the params set below.
        view = inflater.inflate(R.layout.reminder_plan_alarm2, null, true);

        view.findViewById(R.id.guan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmAction.REMINDER_ALARM_STOP);
                context.sendBroadcast(intent);
                if (AlarmPlanDialog.this.view != null){
                    // wm is assigned further down in initView. It is read here only on a click,
                    // which happens after addView has run.
                    wm.removeView(AlarmPlanDialog.this.view);
                }
            }
        });
        //获取WindowManager
        wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        //设置LayoutParams(全局变量）相关参数
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // 点亮屏幕
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // From Android O on, overlay windows must use TYPE_APPLICATION_OVERLAY; older releases
        // take the system alert type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }else
        {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // 系统提示
        }

        params.height = WindowManager.LayoutParams.MATCH_PARENT;  //设置窗口高度
        // RGBA_8888 gives the window an alpha channel, so translucent parts of the layout blend
        // over what lies beneath.
        params.format = PixelFormat.RGBA_8888;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;   //设置窗口宽度
        //显示悬浮窗
        wm.addView(view, params);
    }

    /**
     * 检查是否允许出现在其他应用上层
     * true允许   false禁止
     */
    public static boolean canDrawOverlays(Context activity){
        return Settings.canDrawOverlays(activity);
    }

    @Override
    public void onClick(View v) {

    }
}
