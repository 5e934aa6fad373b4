/*
 * Handles a tap on an alarm notification. It starts an activity of the same class as the plugin's
 * current activity, then forwards the notification's extras to the Flutter side as one JSON string
 * over the plugin's method channel. The result callbacks only log, and no call is retried.
 */
package com.mirelor.mini.native_implementation.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.mirelor.mini.native_implementation.NativeImplementationPlugin;

import io.flutter.plugin.common.MethodChannel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用途：闹钟激活打开主界面
 */
public class AlarmKlaxonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(getClass().getName(),"通知栏点击:"+ intent.getExtras());

        // Takes the class of whatever activity the plugin holds at this moment. A receiver context
        // has no task, so starting an activity from it needs FLAG_ACTIVITY_NEW_TASK.
        Intent mainIntent = new Intent(context, NativeImplementationPlugin.getCurrentActivity().getClass());
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);

        // startActivity does not wait for the activity to appear, so the Flutter side may get this
        // call before the screen is shown.
        initCallBack(context, intent.getExtras());
    }

    private void initCallBack(Context context, Bundle bundle) {
        NativeImplementationPlugin.getChannel().invokeMethod(
                "userNotificationCenter:didReceiveNotificationResponse:withCompletionHandler:",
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
     * Copies each extra into a JSONObject by its key. For the extras built by ReminderReceive
     * these are fireTime, title, body, repeatType, classStr, tag and data, and data is still a
     * JSON string. If a put throws, the copy stops and only the keys added so far are kept.
     */
    private JSONObject jsonFromBundle(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                Object obj = bundle.get(key);
                jsonObject.put(key, obj);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return jsonObject;
    }
}
