/*
 * Tests the plugin's permission and device-fact methods by calling them through call(...) after
 * Robolectric shadows have set permissions, rationale flags, system features, Bluetooth adapter
 * state, notification policy and exact-alarm access. Each test checks the direct answer of call
 * and the codes the plugin reports back, read with heard(name). Reported codes are compared as one
 * list, in the order the calls were made. The state a shadow is given stays in place for the rest
 * of the test, so each later call in a test runs on top of the earlier changes.
 */
package com.mirelor.mini.native_implementation;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** The plugin's permission and device-fact calls. */
@RunWith(RobolectricTestRunner.class)
public class PluginSettingsTest extends ChannelTestBase {
  /**
   * The three permissions that registerUserNotificationSetting is checked against, granted or
   * denied together as one group.
   */
  private static final String[] NOTIFY = {POST_NOTIFICATIONS, ACCESS_NOTIFICATION_POLICY, SCHEDULE_EXACT_ALARM};

  /** enable() refused, as from Android 13 on. */
  @Implements(BluetoothAdapter.class)
  public static class RefusingAdapter extends ShadowBluetoothAdapter {
    @Implementation
    protected boolean enable() {
      // With enable() failing, the plugin has to turn Bluetooth on through the system's enable
      // request, which the test using this shadow expects.
      return false;
    }
  }

  /**
   * A denied permission with the rationale flag true is one that can still be asked for again;
   * false after a denial stands for denied for good, as the test names show.
   */
  private void rationale(boolean show, String... permissions) {
    for (String p : permissions) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, show);
  }

  @Test
  public void deviceFacts() {
    assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion", null));
    // getUUID returns this fixed text on every device, not a real identifier.
    assertEquals("设备的唯一ID安卓用不到暂时提供方法，但不返回实际值", call("getUUID", null));
    String ble = "android.hardware.bluetooth_le";
    // hasHardware asks the package manager about the feature name it is given, so turning the
    // shadow's flag on and off turns the answer with it.
    shadowOf(app.getPackageManager()).setSystemFeature(ble, true);
    assertEquals(true, call("hasHardware", ble));
    shadowOf(app.getPackageManager()).setSystemFeature(ble, false);
    assertEquals(false, call("hasHardware", ble));
    ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 test");
    assertEquals("Mozilla/5.0 test", call("getUserAgent", null));
    // A method name the plugin does not know comes back as notImplemented rather than as an error.
    assertEquals("notImplemented", call("noSuchMethod", null));
  }

  @Test
  public void blePermission_on5_noAdapter2_denied1_deniedForGood2() {
    shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    // Granted and enabled: the call answers true and reports 5.
    assertEquals(true, call("initBLEPermission", null));
    // The adapter stays unsupported for the rest of this test, yet the denied cases below still
    // report -1 and -2, so permissions are checked before the adapter is.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    call("initBLEPermission", null);
    shadowOf(app).denyPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    rationale(true, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    call("initBLEPermission", null);
    rationale(false, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    call("initBLEPermission", null);
    // Trace: on gives 5, no adapter gives 2, denied with rationale gives -1, denied without
    // rationale gives -2.
    assertEquals(Arrays.asList(5, 2, -1, -2), heard("onBLEPermissionCheck"));
  }

  @Test
  @Config(shadows = RefusingAdapter.class)
  public void bluetoothOffAndEnableRefused_systemRequestAnswersOk5() {
    shadowOf(app).grantPermissions(BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    call("initBLEPermission", null);
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
    // Nothing is reported while the system request is still open; the code only comes with its
    // result.
    assertTrue(heard.isEmpty());
    // An OK answer to the enable request counts as Bluetooth on, so the report is 5, the same as
    // in the granted and enabled case.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
    assertEquals(Arrays.asList(5), heard("onBLEPermissionCheck"));
  }

  @Test
  public void checkNotificationSetting_allAllowed1_else2() {
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    assertEquals(true, call("checkNotificationSetting", null));
    // Losing exact-alarm access alone is enough to turn the report from 1 to 2.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    call("checkNotificationSetting", null);
    assertEquals(Arrays.asList(1, 2), heard("onNotifyPermissionReport"));
  }

  @Test
  public void registerNotification_granted1_denied2_deniedForGood3() {
    shadowOf(app).grantPermissions(NOTIFY);
    assertEquals(true, call("registerUserNotificationSetting", null));
    shadowOf(app).denyPermissions(NOTIFY);
    rationale(true, NOTIFY);
    call("registerUserNotificationSetting", null);
    rationale(false, NOTIFY);
    call("registerUserNotificationSetting", null);
    // Notification codes run 1 granted, 2 denied with rationale, 3 denied for good, unlike the BLE
    // codes, which use -1 and -2 for the two denials.
    assertEquals(Arrays.asList(1, 2, 3), heard("onNotifyPermissionChanged"));
  }

  @Test
  public void openSettings_appDetailsOrActionForResult() {
    // With no argument the app's own details page is started straight from the application, with a
    // package: URI for it.
    call("openSettings", null);
    Intent details = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals("package:" + app.getPackageName(), details.getDataString());
    // With an action name, that action is started for a result on the activity, with request code
    // 0.
    call("openSettings", Settings.ACTION_WIFI_SETTINGS);
    ShadowActivity.IntentForResult wifi = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_WIFI_SETTINGS, wifi.intent.getAction());
    assertEquals(0, wifi.requestCode);
  }
}
