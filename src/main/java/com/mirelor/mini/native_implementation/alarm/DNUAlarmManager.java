/*
 * Schedules reminder alarms with AlarmManager and keeps a record of each one in shared preferences
 * under "alarms". The records form a JSON array of objects holding fireTime (seconds since the
 * epoch), title, body, repeatType, classStr, tag and data. setAlarm registers an exact wake-up
 * broadcast to ReminderReceive and appends a record. cancelAlarm walks the records, cancels the
 * broadcasts that match and writes back the rest. ReminderReceive calls setAlarm again for each
 * repeat, which appends another record.
 */
package com.mirelor.mini.native_implementation.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DESC：闹钟广播管理器
 */

public class DNUAlarmManager {

    private Context context;

    private AlarmManager alarmManager;

    private SharedPreferences sharedPreferences;

    private static DNUAlarmManager instance;

    public DNUAlarmManager(Context context){
        this.context = context;

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        sharedPreferences = context.getSharedPreferences("DNUAlarmManagerShared", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the first context passed in; later calls ignore their argument. The check outside the
     * lock skips synchronizing once the instance exists.
     */
    public static DNUAlarmManager getInstance(Context context){
        if (instance == null){
            synchronized (DNUAlarmManager.class){
                if (instance == null){
                    instance = new DNUAlarmManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * fireTime is an int count of seconds. Multiplying by 1000L turns it into milliseconds without
     * int overflow, e.g. 1700000000 becomes 1700000000000. data must not be null, because its
     * toString is stored.
     */
    public void setAlarm(int fireTime, String title, String body, int repeatType, String classStr, String tag, JSONObject data){
        Intent intent = new Intent(context, ReminderReceive.class);

        Bundle bundle = new Bundle();
        bundle.putInt("fireTime", fireTime);
        bundle.putString("title", title);
        bundle.putString("body", body);
        bundle.putInt("repeatType", repeatType);
        bundle.putString("classStr", classStr);
        bundle.putString("tag", tag);
        bundle.putString("data", data.toString());
        intent.putExtras(bundle);
        // Extras don't tell PendingIntents apart; the action does, so alarms of another class or tag
        // at the same second keep their own.
        intent.setAction(classStr + "/" + tag);

        Log.d(this.getClass().getName(), "--设置闹钟-"+fireTime);
        // Below Android M nothing is scheduled, but the record is still stored further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // Request code is fireTime, so only alarms at the same second, class and tag share one
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, fireTime, intent, PendingIntent.FLAG_IMMUTABLE);
            // RTC_WAKEUP wakes the device at that wall-clock time, and setExact fires at that time
            // rather than within a batched window.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, fireTime * 1000L, pendingIntent);
        }

        String alarmsJsonText = sharedPreferences.getString("alarms", "");
        Log.d(this.getClass().getName(), "存储闹钟字符串："+alarmsJsonText);
        JSONArray jsonArray;
        // A missing or unparseable list starts a new array, so a corrupt stored value is replaced
        // by the new record alone.
        if (TextUtils.isEmpty(alarmsJsonText)){
            jsonArray = new JSONArray();
        } else {
            try {
                jsonArray = new JSONArray(alarmsJsonText);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonArray = new JSONArray();
            }
        }

        jsonArray.put(jsonFromBundle(bundle));
        // commit writes synchronously, so the list is saved before the method returns.
        sharedPreferences.edit().putString("alarms", jsonArray.toString()).commit();
        Log.d(this.getClass().getName(), "闹钟列表："+jsonArray);
    }

    /**
     * Removes every record whose classStr matches. An empty or null tag matches all tags of that
     * class; otherwise the tag must match exactly. For matching records the broadcast is cancelled
     * and the record is dropped, and all other records are kept in their order. classStr must not
     * be null.
     */
    public void cancelAlarm(String classStr, String tag){
        String alarmsJsonText = sharedPreferences.getString("alarms", "");
        Log.d(this.getClass().getName(), "存储闹钟字符串："+alarmsJsonText);
        if (TextUtils.isEmpty(alarmsJsonText)){
            return;
        }

        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(alarmsJsonText);
            Log.d(this.getClass().getName(), "已存在的闹铃："+jsonArray);
            JSONArray newArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (classStr.equals(jsonObject.optString("classStr"))){
                    boolean matchTag = TextUtils.isEmpty(tag) || tag.equals(jsonObject.optString("tag"));
                    if (matchTag) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            Log.e(this.getClass().getName(), "取消闹铃");
                            // Rebuilt without extras; matching uses the component, the class and
                            // tag action and the fireTime request code.
                            Intent intent = new Intent(context, ReminderReceive.class);
                            intent.setAction(classStr + "/" + jsonObject.optString("tag", null));
                            // The request code and action must equal those used in setAlarm. If
                            // they differ, getBroadcast returns a different PendingIntent and the
                            // scheduled alarm is not cancelled.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, jsonObject.optInt("fireTime"), intent, PendingIntent.FLAG_IMMUTABLE);
                            alarmManager.cancel(pendingIntent);
                            // Also cancels the PendingIntent itself, so it is not handed out
                            // again.
                            pendingIntent.cancel();
                        }

                    } else {
                        newArray.put(jsonObject);
                    }
                } else {
                    newArray.put(jsonObject);
                }
            }
            // Reached only if every record parsed; a JSONException leaves the stored list
            // unchanged.
            sharedPreferences.edit().putString("alarms", newArray.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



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
