/*
 * Receives the alarm broadcast scheduled by DNUAlarmManager. For a repeating alarm it first
 * schedules the next one, a week or a day after fireTime, with the same title, body, class, tag
 * and data. Then, if the app's process is in the foreground, it passes the extras to Flutter over
 * the plugin's method channel. Otherwise it posts a notification that sends the same extras to
 * AlarmKlaxonReceiver when tapped.
 */
package com.mirelor.mini.native_implementation.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.mirelor.mini.native_implementation.NativeImplementationPlugin;
import com.mirelor.mini.native_implementation.R;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用途：闹钟广播接收器
 *
 */
public class ReminderReceive extends BroadcastReceiver {
    private static final String NOTIFICATION_CHANNEL_ID = "com.allelia";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(this.getClass().getName(), "当前时间："+System.currentTimeMillis());
        Log.e(this.getClass().getName(), "时间到了我应该回调:"+intent.getIntExtra("repeatType", -1)+"，时间："+intent.getIntExtra("fireTime", -1));

        Bundle bundle = intent.getExtras();

        int repeatType = bundle.getInt("repeatType", 0);
        int fireTime = bundle.getInt("fireTime", 0);

        // A missing fireTime reads as 0 and skips rescheduling.
        if (fireTime > 0){
            int nextTime = 0;
            // repeatType 1 repeats weekly and 2 daily. Any other value, including the default 0,
            // leaves nextTime at 0, so nothing is rescheduled.
            if (repeatType == 1){
                // 每周重复
                nextTime = 7 * 24 * 60 * 60;
            } else if (repeatType == 2){
                // 每天重复
                nextTime = 24 * 60 * 60;
            }

            if (nextTime > 0){
                JSONObject dataJson;
                try {
                    // data was stored as a JSON string. Text that fails to parse falls back to an
                    // empty object, so the repeat is still scheduled.
                    String dataText = bundle.getString("data", "{}");
                    dataJson = new JSONObject(dataText);
                } catch (JSONException e) {
                    Log.d(this.getClass().getName(), "遍历设置闹钟参数格式化错误");
                    dataJson = new JSONObject();
                }

                // The next time counts from the scheduled fireTime, not the current time, so a
                // late delivery keeps the series on its grid. For example, 1700000000 with
                // repeatType 2 becomes 1700000000 + 86400 = 1700086400.
                DNUAlarmManager.getInstance(context).setAlarm(
                        fireTime + nextTime,
                        bundle.getString("title", ""),
                        bundle.getString("body", ""),
                        repeatType,
                        bundle.getString("classStr", ""),
                        bundle.getString("tag", ""),
                        dataJson);

            }
        }

        boolean isRunning = isAppRunning(context);
        if (isRunning){
            initCallBack(context, bundle);
        } else {
            initNotification(context, bundle);
        }

    }

    // 判断App是否在前台运行
    private static boolean isAppRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null){
            return false;
        }
        // Looks for a process with foreground importance whose name equals the fixed app process
        // name. No list, or no such process, counts as not running.
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        if (processInfos != null){
            for (ActivityManager.RunningAppProcessInfo appProcess : processInfos) {
                Log.d("通知服务", "后台运行的程序：" + appProcess.processName + "，状态：" + appProcess.importance);
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals("com.allelia.care.novo_care_app")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void initNotification(Context context, Bundle bundle) {
        Log.d("通知服务", "创建通知参数" + bundle);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Below Android O this branch is skipped, so nothing is posted and nothing is forwarded to
        // Flutter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only once and reused afterwards. Its importance cannot be
            // changed by the app after creation.
            if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                Log.d("通知服务", "创建通知渠道");
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "APP提醒", NotificationManager.IMPORTANCE_HIGH);
                channel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    channel.setShowBadge(true);
                    channel.setAllowBubbles(true);
                }
                notificationManager.createNotificationChannel(channel);
            }

            // Used only if the package lookup fails; otherwise the application's own icon is used.
            int smallIconId = R.drawable.a;
            try {
                smallIconId = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.icon;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(context, AlarmKlaxonReceiver.class);
            intent.putExtras(bundle);
            // fireTime is both request code and notification id, so a later alarm at the same
            // second replaces it, extras included.
            PendingIntent contentIntent = PendingIntent.getBroadcast(context, bundle.getInt("fireTime"), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The default title and body apply only when the key is missing from the extras.
            // setAutoCancel removes the notification once it is tapped.
            Notification noti = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(bundle.getString("title", "诺和关怀"))
                    .setContentText(bundle.getString("body", "提醒您关注血糖"))
                    .setSmallIcon(smallIconId)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setNumber(1)
                    .build();
            notificationManager.notify(bundle.getInt("fireTime"), noti);
        }
    }

    /**
     * Sends all extras as one JSON string under a method name for alarms that arrive while the app
     * is in the foreground. AlarmKlaxonReceiver uses a separate name for notification taps.
     */
    private void initCallBack(Context context, Bundle bundle) {
        NativeImplementationPlugin.getChannel().invokeMethod(
                "userNotificationCenter:willPresentNotification:withCompletionHandler:",
                jsonFromBundle(bundle).toString(),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object o) {
                        Log.e(getClass().getName(), "回调成功");
                    }

                    @Override
                    public void error(String s, String s1, Object o) {
                        Log.e(getClass().getName(), "回调失败");

                    }

                    @Override
                    public void notImplemented() {
                        Log.e(getClass().getName(), "没有方法");
                    }
                }
        );
    }

    /**
     * Does the same key-by-key copy as in DNUAlarmManager. fireTime and repeatType stay numbers,
     * and data stays a string.
     */
    private JSONObject jsonFromBundle(Bundle bundle){
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                Object obj = bundle.get(key);
                jsonObject.put(key, obj);
            }
        }catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObject;
    }
}
