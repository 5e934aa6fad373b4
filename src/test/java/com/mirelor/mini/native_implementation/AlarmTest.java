/*
 * Tests the alarm jobs behind the "native_implementation" channel. addNotification schedules an
 * exact RTC_WAKEUP alarm and stores the alarm as JSON in the "alarms" entry of the
 * "DNUAlarmManagerShared" preferences, and cancelNotification removes alarms by class and tag. A
 * fired alarm either reaches Dart or, when the app's process looks cached, posts a notification.
 * freshAlarmManager nulls the DNUAlarmManager singleton before each test so that it is rebuilt
 * against the current test's application. The helpers read back the shadow AlarmManager's schedule
 * and the stored JSON, and the last two tests drive AlarmPlanDialog's overlay and AlarmPlayer's
 * media players directly.
 */
package com.mirelor.mini.native_implementation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import com.allelia.care.novo_care_app.MainActivity;
import com.mirelor.mini.native_implementation.alarm.*;
import java.lang.reflect.Field;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** The alarm jobs and the stored list and repeats they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest extends ChannelTestBase {
  /**
   * The fire time is in epoch seconds, while AlarmManager works in milliseconds, which is why the
   * assertions multiply by 1000L.
   */
  private static final int T = 1893456000; // 2030-01-01
  private ShadowAlarmManager alarms;

  @Before
  public void freshAlarmManager() throws Exception {
    // The singleton keeps the context of the first test that made it.
    Field f = DNUAlarmManager.class.getDeclaredField("instance");
    f.setAccessible(true);
    // The field is static, so both the reflective set and its null receiver reach the one shared
    // instance.
    f.set(null, null);
    alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  /**
   * Sends a fixed title, body and data for each alarm. The time is given in seconds and repeat
   * picks how the alarm recurs. Returns Dart's reply, which is true when the alarm is accepted.
   */
  private Object add(int time, String cls, String tag, int repeat) {
    return call("addNotification", map("fireDateTime", time, "title", "Insulin", "body", "Dose now",
        "repeat", repeat, "class", cls, "tag", tag, "data", map("id", 1)));
  }

  private JSONArray stored() throws Exception {
    // The "[]" default yields an empty array when nothing has been stored yet.
    return new JSONArray(app.getSharedPreferences("DNUAlarmManagerShared", 0).getString("alarms", "[]"));
  }

  private List<Integer> alarmTimes() {
    List<Integer> times = new ArrayList<>();
    // Divides each trigger time by 1000 to get seconds, so it compares directly with T. Sorting
    // makes the result independent of the order in which alarms were scheduled.
    for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) times.add((int) (a.getTriggerAtMs() / 1000));
    Collections.sort(times);
    return times;
  }

  private void fireAll() {
    // Fires every scheduled alarm, then drains the main looper so that work posted by the
    // receivers runs before the test asserts.
    for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) alarms.fireAlarm(a);
    idle();
  }

  @Test
  public void addNotificationSetsExactAlarmAndStoresIt_earlyOneIgnored() throws Exception {
    assertEquals(true, add(T, "dose", "am", 0));
    ShadowAlarmManager.ScheduledAlarm a = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, a.getType());
    assertEquals(T * 1000L, a.getTriggerAtMs());
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
    assertEquals(ReminderReceive.class.getName(), shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
    assertEquals("am", stored().getJSONObject(0).getString("tag"));

    // A fire time before a cutoff is refused: the reply is false, and neither the schedule nor the
    // store changes.
    assertEquals(false, add(1687248143, "dose", "early", 0)); // before 2023-06-20
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals(1, stored().length());
  }

  @Test
  public void cancelNotificationDropsClassAndTag_emptyTagAll() throws Exception {
    add(T, "dose", "am", 0);
    // Cancelling "dose"/"am" must leave this alarm, which proves that alarms sharing a second are
    // kept apart by tag.
    add(T, "dose", "pm", 0); // same second: its own alarm, with its own tag
    add(T + 120, "meal", "am", 0);
    assertEquals(1, call("cancelNotification", map("class", "dose", "tag", "am")));
    assertEquals(Arrays.asList(T, T + 120), alarmTimes());
    assertEquals("pm", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("tag"));
    assertEquals(2, stored().length());
    // An empty tag drops every alarm of class "dose", leaving only the meal alarm at T + 120.
    call("cancelNotification", map("class", "dose", "tag", ""));
    assertEquals(Arrays.asList(T + 120), alarmTimes());
    assertEquals("meal", stored().getJSONObject(0).getString("classStr"));
    assertEquals(1, stored().length());
  }

  @Test
  public void firedAlarmInFrontTellsDart() throws Exception {
    add(T, "dose", "am", 0);
    fireAll();
    // In this case Dart gets the alarm as a JSON string under willPresent, its fireTime is in
    // seconds, and no notification is posted.
    JSONObject alarm = new JSONObject((String) heard("userNotificationCenter:willPresentNotification:withCompletionHandler:").get(0));
    assertEquals("Insulin", alarm.getString("title"));
    assertEquals("dose", alarm.getString("classStr"));
    assertEquals(T, alarm.getInt("fireTime"));
    assertTrue(notifications().isEmpty());
  }

  private List<Notification> notifications() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  private Notification firedInBackground() {
    // Lists the app's own process as IMPORTANCE_CACHED. This is what turns a fired alarm into a
    // posted notification instead of a message to Dart.
    ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
    p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
    add(T, "dose", "am", 0);
    fireAll();
    assertEquals(1, notifications().size());
    return notifications().get(0);
  }

  @Test
  public void firedAlarmInBackgroundPostsNotification() {
    Notification n = firedInBackground();
    assertEquals("Insulin", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Dose now", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("com.allelia", n.getChannelId());
    assertNotNull(n.getSmallIcon());
    // In the background, Dart is not told anything when the alarm fires.
    assertTrue(heard.isEmpty());
  }

  @Test
  public void tappedNotificationOpensAppAndTellsDart() throws Exception {
    // Sending the contentIntent plays the user's tap: it starts MainActivity and hands the alarm
    // to Dart under didReceive.
    firedInBackground().contentIntent.send();
    idle();
    Intent opened = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    JSONObject alarm = new JSONObject((String) heard("userNotificationCenter:didReceiveNotificationResponse:withCompletionHandler:").get(0));
    assertEquals("am", alarm.getString("tag"));
  }

  @Test
  public void repeatStepsDayWeekOrNone_storedListAppendsAfterBadText() throws Exception {
    // Text that cannot be parsed as a JSON array is stored first, so the adds below have to start
    // a new list.
    app.getSharedPreferences("DNUAlarmManagerShared", 0).edit().putString("alarms", "{bad").commit();
    add(T, "a", "", 0);
    add(T + 1, "b", "", 1);
    add(T + 2, "c", "", 2);
    fireAll();
    // Repeat 0 fires once and is not rescheduled. Repeat 1 moves T+1 on by 604800 s, one week, and
    // repeat 2 moves T+2 on by 86400 s, one day. Sorted, the day step comes first.
    assertEquals(Arrays.asList(T + 2 + 86400, T + 1 + 604800), alarmTimes());
    // Three added alarms plus two repeats gives 5 stored entries.
    assertEquals(5, stored().length()); // fresh start; fired entries stay, repeats are appended
  }

  @Test
  public void alarmDialogOverlayClosesOnGuan() {
    // Overlay permission is off until ShadowSettings turns it on.
    assertFalse(AlarmPlanDialog.canDrawOverlays(app));
    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(AlarmPlanDialog.canDrawOverlays(app));
    ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
    // The dialog adds one overlay view. Clicking guan broadcasts REMINDER_ALARM_STOP and removes
    // that view again.
    int before = wm.getViews().size();
    new AlarmPlanDialog(app).showAlarmDialog();
    assertEquals(before + 1, wm.getViews().size());
    wm.getViews().get(before).findViewById(R.id.guan).performClick();
    assertEquals(AlarmAction.REMINDER_ALARM_STOP, shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertEquals(before, wm.getViews().size());
  }

  @Test
  public void alarmPlayerPlaysLoopingToneAndStops() throws Exception {
    // Empty media info lets every data source prepare. File-descriptor sources are named "fd@"
    // plus their offset, so the raw tone can be matched, and the create listener keeps the players
    // in creation order.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
    AlarmPlayer alarm = new AlarmPlayer(app);

    alarm.play(true);
    ShadowMediaPlayer inCall = shadowOf(players.get(0));
    assertEquals(ShadowMediaPlayer.State.STARTED, inCall.getState());
    assertTrue(players.get(0).isLooping());
    // With the alarm stream volume set to 5, the in-call player runs at a left volume of 0.125.
    assertEquals(0.125f, inCall.getLeftVolume(), 0f);
    long offset = app.getResources().openRawResourceFd(R.raw.in_call_alarm).getStartOffset();
    assertEquals(DataSource.toDataSource("fd@" + offset), inCall.getDataSource());

    // play(false) ends the in-call player and starts a second one on the system's default alarm
    // URI, and stop ends that one too.
    alarm.play(false);
    assertEquals(ShadowMediaPlayer.State.END, inCall.getState());
    ShadowMediaPlayer tone = shadowOf(players.get(1));
    assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI), tone.getDataSource());
    assertEquals(ShadowMediaPlayer.State.STARTED, tone.getState());
    alarm.stop();
    assertEquals(ShadowMediaPlayer.State.END, tone.getState());
  }
}
