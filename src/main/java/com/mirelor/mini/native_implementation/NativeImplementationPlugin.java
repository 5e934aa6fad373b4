/*
 * Registers the "native_implementation" Flutter method channel and routes each call by name in
 * onMethodCall to native work: permission requests and checks, alarm-backed notifications,
 * Bluetooth glucose meters through OneTouchBLEManager and MulticriteriaSDKManager, and NFC pen
 * reading through the pen SDK's Manager. Most calls answer their Result at once, and the real
 * outcome reaches Dart later through channel.invokeMethod events. The channel and current activity
 * are static so other classes can reach them through getChannel and getCurrentActivity.
 * NP6ScanWithSerialNumbers sets the NFC mode: null is off, empty binds a new pen, and non-empty
 * reads registered pens. The NFC tag callback fills NP6ReadPens, and NP6SynchronizeCallback reads
 * both fields when the sync finishes.
 */
package com.mirelor.mini.native_implementation;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.mirelor.mini.native_implementation.alarm.DNUAlarmManager;
import com.mirelor.mini.native_implementation.np6.AppLogger;
import com.mirelor.mini.native_implementation.np6.AppMonitor;
import com.mirelor.mini.native_implementation.np6.storage.LocalNovoPen;
import com.mirelor.mini.native_implementation.np6.storage.LocalStorage;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.pelbera.digitalhealth.novopen.sdk.Dose;
import com.pelbera.digitalhealth.novopen.sdk.DoseLog;
import com.pelbera.digitalhealth.novopen.sdk.Manager;
import com.pelbera.digitalhealth.novopen.sdk.NovoPen;
import com.pelbera.digitalhealth.novopen.sdk.SdkError;
import com.pelbera.digitalhealth.novopen.sdk.SynchronizationState;
import com.pelbera.digitalhealth.novopen.sdk.SynchronizeCallback;
import com.pelbera.digitalhealth.novopen.sdk.SynchronizeResult;
import com.pelbera.digitalhealth.novopen.sdk.manager.ManagerFactory;
import com.dortano.multicriteriasdk.MulticriteriaSDKManager;
import com.dortano.multicriteriasdk.ScanCallBack;
import com.dortano.multicriteriasdk.SnCallBack;
import com.dortano.multicriteriasdk.auth.AuthStatusListener;
import com.dortano.multicriteriasdk.bean.BaseDetectionData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.DeviceDetectionState;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.utils.AuthStatus;
import com.dortano.multicriteriasdk.utils.JsonUtils;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生实现类
 */
public class NativeImplementationPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler , ActivityAware, PluginRegistry.ActivityResultListener {
  /**
   * Literal permission name, used both in the XXPermissions request and in the API 33+ self-check
   * in checkNotificationSetting.
   */
  private static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
  private static final String TAG = "NativeImplementationPlu";
  private Context applicationContext; //上下文
  /**
   * Static so getChannel can hand it to other classes; each onAttachedToEngine replaces it, so the
   * most recently attached engine receives all events.
   */
  private static MethodChannel channel; // 所使用的channel通道
  /**
   * Set and cleared by the ActivityAware callbacks, so it is null between a detach and the next
   * attach; NFC, permission and settings code all depend on it.
   */
  private static Activity currentActivity;
  private static final int OVERLAY_PERMISSION_REQ_CODE = 10010; // 请求悬浮窗权限的请求码
  /**
   * The only request code onActivityResult acts on, and only when the result is RESULT_OK.
   */
  private static final int REQUEST_ENABLE_BLE_REQUEST_CODE = 10011; // 请开启蓝牙功能权限的请求码
  private static final int REQUEST_ENABLE_NFC_REQUEST_CODE = 10012; // 请开启NFC功能权限的请求码
  /**
   * Used by the openSettings call; onActivityResult ignores results that carry it.
   */
  private static final int START_ACTIVITY_DEFAULT_REQUEST_CODE = 0; // 打开页面，默认的RequestCode

  /**
   * Filled lazily by getOneTouchBLEManager; go through that getter so the manager also receives
   * the channel.
   */
  private OneTouchBLEManager oneTouchBLEManager; // 控制蓝牙连接的管理类
  /**
   * Posts settings navigation and the delayed Bluetooth report; a no-argument Handler binds to the
   * looper of the thread that constructs the plugin.
   */
  Handler mHandler = new Handler();




  // 诺和诺德笔的代码部分

  private final List<NovoPen> NP6ReadPens = new ArrayList<>(); // 待读取的笔
  /**
   * Mode selector for NFC: null means no scan, empty means binding a new pen, non-empty holds the
   * SIDs to read.
   */
  private List<String> NP6ScanWithSerialNumbers; // NFC 识别匹配的笔写序列号

  /**
   * Created on first use by getManager and reused for every later synchronize call.
   */
  private Manager manager; // 读取诺笔数据的管理类
  private Intent alarmStop;
  /**
   * One shared callback for every synchronize call: it forwards progress and errors to Dart,
   * stores new or updated pens locally, then reports the pen according to the current NFC mode.
   */
  private SynchronizeCallback NP6SynchronizeCallback = new SynchronizeCallback() {
    // The state is sent as its enum ordinal, so the Dart side depends on the SDK's enum
    // declaration order.
    public void onNewState(SynchronizationState state) {
      // 将同步状态发送给dart层
      JSONObject jsonNewState = new JSONObject();
      try {
        jsonNewState.put("state", state.getState().ordinal());
        jsonNewState.put("daysNotTransferred", state.getDaysNotTransferred());
        jsonNewState.put("daysTransferred", state.getDaysTransferred());
      } catch (JSONException e) {
        // A JSON failure is rethrown unchecked inside the SDK callback, and no state update
        // reaches Dart.
        throw new RuntimeException(e);
      }
      Log.d(TAG, "读笔状态: "+jsonNewState);
      channel.invokeMethod("novoPenSynchronizationStateUpdate", jsonNewState.toString());
    }

    public void onSuccess(SynchronizeResult successResult) {
      NovoPen scannedPen = successResult.newNovoPen(); // 当前识别到的诺笔
      // A new pen is stored only when no locally registered pen has the same system id, so
      // scanning the same pen twice keeps one stored entry.
      if (scannedPen != null) {
        // Add this pen to the book of known pens
        boolean newPen = true;
        List<NovoPen> pensToUpdate = LocalStorage.INSTANCE.getRegisteredDevices(applicationContext); // 本地已注册的笔
        Log.d(TAG, "本地已存储笔6："+pensToUpdate);
        Log.d(TAG, "扫描到的笔6："+scannedPen);
        for (NovoPen pen : pensToUpdate) {
          if (pen.getSystemId() == scannedPen.getSystemId()) {
            newPen = false;
            break;
          }
        }
        LocalNovoPen localNovoPen = new LocalNovoPen(scannedPen);
        if (newPen) {
          LocalStorage.INSTANCE.save(applicationContext, localNovoPen);
        }
      } else if (successResult.updatedNovoPen() != null) {
        LocalStorage.INSTANCE.save(applicationContext, new LocalNovoPen(successResult.updatedNovoPen()));
      }
      // 处理返回的结果数据 (read once, as in onTagDiscovered)
      List<String> scanWithSerialNumbers = NP6ScanWithSerialNumbers;
      // After stopNfcScan the mode is null: the pen has already been stored above, but Dart gets
      // no event.
      if (scanWithSerialNumbers == null){
        return;
      }
      // Binding mode prefers the new pen and falls back to the updated one; Dart receives the pen
      // under the discoveredUnregistered event.
      if (scanWithSerialNumbers.isEmpty()){
        // 绑定新笔时
        if (scannedPen == null){
          scannedPen = successResult.updatedNovoPen();
        }
        if (scannedPen != null) {
          JSONObject pen = getPenContent(scannedPen);
          channel.invokeMethod("novoPenManagerWithNovoPenManager:discoveredUnregistered:", pen.toString());
        }
      }else{
        // Read mode reports nothing unless the tag callback matched at least one requested
        // registered pen.
        if (NP6ReadPens.isEmpty()){
          return;
        }
        // Only the updated pen is reported in read mode; a new pen found during a read is stored
        // but not sent.
        NovoPen updatePen = successResult.updatedNovoPen();
        if (updatePen == null) {
          Log.d(TAG, "未读取到笔6数据");
          return;
        }
        JSONObject pen = getPenContent(updatePen);
        channel.invokeMethod("novoPenManagerWithNovoPenManager:updatedDoselog:",pen.toString());
      }
    }

    public void onError(SdkError error) {
      // 将错误信息发送给dart层
      Log.d(TAG, "读笔错误"+error.getExtendedMessage());
      // errCode is the ordinal of the SDK error code enum, and the message is concatenated
      // straight into the JSON text.
      channel.invokeMethod("novoPenScanErr","{\"errCode\":"+(error.getCode().ordinal())+", \"msg\":\""+error.getMessage()+"\"}");
    }
  };


  /**
   * Guards initMulticriteriaSDKManager so SDK initialisation and authentication start at most once
   * per plugin instance.
   */
  private boolean sinoSdkHasInit = false; // 三诺SDK是否已经初始化


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // The channel name must match the one the Dart side opens.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "native_implementation");
    channel.setMethodCallHandler(this);
    applicationContext = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("initBLEPermission")) {
      // 初始化安卓蓝牙的权限问题
      initBLEPermission();
      result.success(true);
    } else if (call.method.equals("scanNewOneTouchDevice")) {
      getOneTouchBLEManager().scanNewOneTouchDevice = true;
      result.success(true);
      return;
    } else if (call.method.equals("stopScanNewOneTouchDevice")) {
      getOneTouchBLEManager().scanNewOneTouchDevice = false;
      result.success(true);
      return;
    } else if (call.method.equals("checkNotificationSetting")) {
      // 检查通知权限
      checkNotificationSetting();
      result.success(true);
    } else if (call.method.equals("registerUserNotificationSetting")) {
      // 注册通知权限
      initNotifyPermission();
      result.success(true);
    } else if(call.method.equals("scanBlueTooth")){
      // 三诺血糖仪安卓蓝牙的扫描问题
      scanBlueTooth(true, (String) ((Map)call.arguments).get("name"), 1000);
      result.success(true);
    }else if(call.method.equals("connectDevices")){
      // 连接三诺血糖仪的蓝牙设备
      connectDevices((ArrayList<Map<String, String>>)call.arguments);
      result.success(true);
    }
    else if (call.method.equals("addNotification")) {
      // 设置通知事件
      Map map = (Map) call.arguments;
      Log.d("addNotification", "添加提醒参数:" + map);
      JSONObject json = new JSONObject(map);
      Log.d("addNotification", "添加提醒Json参数:" + json);
      // fireDateTime is in seconds. The cast drops the fraction and clamps anything above
      // 2147483647 to that value. Early or missing times answer false and set nothing.
      int time = (int) json.optDouble("fireDateTime");
      if(time < 1687248144) { // 防止传来的timestamp比当前时间还要早的情况（这个值得是2023年06月20日）
        result.success(false);
        return;
      }
      // Absent keys fall back to optString's empty string and a repeat of 0, and an absent "data"
      // object is passed as null; "class" and "tag" form the same pair cancelNotification uses to
      // find the alarm.
      DNUAlarmManager.getInstance(applicationContext).setAlarm(time , json.optString("title"),json.optString("body"),json.optInt("repeat", 0), json.optString("class"),json.optString("tag"), json.optJSONObject("data"));
      result.success(true);
    } else if (call.method.equals("cancelNotification")) {
      // 取消通知事件
      Map map = (Map) call.arguments;
      DNUAlarmManager.getInstance(applicationContext).cancelAlarm((String) map.get("class"),(String) map.get("tag"));
      // Answers 1 rather than true, unlike the other branches.
      result.success(1);
    } else if (call.method.equals("disConnectDevice")) {
      // 断开设备
      getOneTouchBLEManager().disConnectDevice((String) call.arguments);
      result.success(true);
      return;
    } else if (call.method.equals("setAutoConnectOneTouchDeviceSn")) {
      // 设置自动连接的设备
      getOneTouchBLEManager().autoConnectSnArr = (List<String>)call.arguments;
      result.success(true);
      return;
    } else if (call.method.equals("setGlucoseCmd")) {
      // 设置发送血糖数据指令
      getOneTouchBLEManager().setGlucoseCmd((List<String>) call.arguments);
      result.success(true);
      return;
    } else if (call.method.equals("setAuthBLEPacket")) {
      // 设置蓝牙认证数据包
      getOneTouchBLEManager().setAuthBLEPacket((Map<String, String>) call.arguments);
      result.success(true);
      return;
    } else if (call.method.equals("startNfcScanWithScanWithSerialNumbers")) {
      // 按已注册笔的SID开始NFC扫描读笔
        List<String> serialNumbers = new ArrayList<>();
        // Entries without an "SID" are dropped, so [{SID:"123"}, {name:"x"}] becomes ["123"]; if
        // every entry lacks one, the list is empty and the scan runs in binding mode.
        for (Map<String, String> serialNumber :  (ArrayList<Map<String, String>>) call.arguments){
            if(serialNumber.get("SID") != null) {
                serialNumbers.add(serialNumber.get("SID"));
            }
        }
        Log.d(TAG, "读笔数据---------"+serialNumbers);
        // A fresh list is stored, so clearing it later in stopNfcScan does not touch the local
        // serialNumbers.
        NP6ScanWithSerialNumbers = new ArrayList<>();
        NP6ScanWithSerialNumbers.addAll(serialNumbers);
        startScanNFC();
        result.success(true);
    } else if (call.method.equals("getNovoPenDeviceInformation")) {
      // 开始NFC扫描以绑定新笔
      Log.d(TAG, "绑定笔---------");
        // An empty list selects binding mode, so the next tag is synchronized with whatever
        // NP6ReadPens already holds.
        NP6ScanWithSerialNumbers = new ArrayList<>();
        startScanNFC();
        result.success(true);
    }else if (call.method.equals("stopNfcScan")) {
      // 停止扫描NFC
      Log.d(TAG, "停止扫描---------");
      if (NP6ScanWithSerialNumbers != null) {
        NP6ScanWithSerialNumbers.clear();
      }
      // Null stops onAttachedToActivity from restarting the reader and makes onSuccess report
      // nothing.
      NP6ScanWithSerialNumbers = null;
      stopScanNFC();
      result.success(true);
      return;
    }else if (call.method.equals("deleteRegisteredNovoPen")){
      // 删除注册的笔
      Log.d(TAG, "删除注册笔："+call.arguments);
      // Arguments must be a decimal string; anything else makes parseLong throw out of
      // onMethodCall before the Result is answered.
      deleteRegisteredNovoPen(Long.parseLong((String) call.arguments));
        result.success(true);
    } else if (call.method.equals("openSettings")) {
      // A null or empty action opens the app's details settings page instead of a specific screen.
      openAppSettings((String) call.arguments, START_ACTIVITY_DEFAULT_REQUEST_CODE);
      result.success(true);
      return;
    } else if (call.method.equals("getUUID")) {
      // 获取设备的唯一id
      String uuid = "设备的唯一ID安卓用不到暂时提供方法，但不返回实际值";
      result.success(uuid);
      return;
    } else if (call.method.equals("hasHardware")) {
      // 判断是否支持某功能
      result.success(hasHardware((String) call.arguments));
      return;
    } else if (call.method.equals("disConnectSinoDevice")) {
      // 断开设备连接三诺设备
      disConnectSinoDevice(((Map)call.arguments));
      result.success(true);
      return;
    }else if (call.method.equals("getUserAgent")) {
      // 获取当前机型的UA
      result.success(getWebViewUserAgent());
      return;
    } else {
      // An unknown method name reaches Dart as a missing-implementation error.
      result.notImplemented();
    }
  }

  /**
   * API 17 and above read the default user agent without creating a view; older versions build a
   * temporary WebView, which must happen on the main thread, and destroy it after reading.
   */
  private String getWebViewUserAgent() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return WebSettings.getDefaultUserAgent(applicationContext);
    } else {
      WebView webView = new WebView(applicationContext);
      String ua = webView.getSettings().getUserAgentString();
      destroyWebView(webView);
      return ua;
    }
  }

  /**
   * destroy is called last because a destroyed WebView must not be used again; any failure during
   * teardown is rethrown unchecked.
   */
  private void destroyWebView(WebView webView) {
    try {
      webView.loadUrl("about:blank");
      webView.stopLoading();
      webView.clearHistory();
      webView.removeAllViews();
      webView.destroyDrawingCache();
      webView.destroy();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the handler is cleared; the static channel reference stays set.
    channel.setMethodCallHandler(null);
  }

  public static MethodChannel getChannel() {
    return channel;
  }

  public static Activity getCurrentActivity() {
    return currentActivity;
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // Reader mode needs an activity, so a scan requested while no activity was attached starts
    // here once one attaches.
    currentActivity = binding.getActivity();
    Log.d(TAG, "onAttachedToActivity:" + binding.getActivity());
    if (NP6ScanWithSerialNumbers != null){
      Log.d(TAG, "开始扫描");
      startScanNFC();
    }else{
      Log.d(TAG, "scanFilter为空，不扫描NFC");
    }
    // Without this registration onActivityResult would never be called for the enable-Bluetooth
    // request.
    binding.addActivityResultListener(this);
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // Unlike onAttachedToActivity, this does not restart NFC reader mode.
    currentActivity = binding.getActivity();
    Log.d(TAG, "onReattachedToActivityForConfigChanges:" + binding.toString());
  }

  @Override
  public void onDetachedFromActivity() {
    currentActivity = null;
    Log.d(TAG, "onDetachedFromActivity");
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    currentActivity = null;
    Log.d(TAG, "onDetachedFromActivityForConfigChanges");
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    Log.d(TAG, "原生方法onActivityResult  requestCode："+requestCode+"，resultCode："+resultCode+"，data："+data);
    // Reports 5, the same value initBLEPermission sends when Bluetooth is already on.
    if (requestCode == REQUEST_ENABLE_BLE_REQUEST_CODE && resultCode == Activity.RESULT_OK){
      // 点击了设置后返回的数据
      //如果用户点击 “允许” 按钮
      channel.invokeMethod("onBLEPermissionCheck", 5);
    }
    return true;
  }


  // 启动诺和诺德笔的封装内容

  public Manager getManager(Context context) {
    if (manager == null) {
      manager = ManagerFactory.getManager(context, AppLogger.INSTANCE, AppMonitor.INSTANCE);
    }
    return manager;
  }

  /**
   * Builds the JSON sent to Dart for a pen; every time is turned from milliseconds into whole
   * seconds, so 12345 ms becomes 12.
   */
  JSONObject getPenContent(NovoPen updatePen) {
    JSONObject pen  = new JSONObject();
    // A null pen yields an empty object rather than null.
    if (updatePen == null) {
      return pen;
    }
    try {
      pen.put("systemId", updatePen.getSystemId());
      pen.put("serialNumber", updatePen.getSerialNumber());
      // 记录剂量内容
      JSONObject doseLog = new JSONObject();
      DoseLog updateDoseLog = updatePen.getDoseLog();
      // Without a dose log, "doseLog" is an empty object with no "doses" key.
      if (updateDoseLog != null) {
        JSONArray doses = new JSONArray();
        if (updatePen.getDoseLog().getLastDoseLogSynchronization() != null) {
          doseLog.put("lastDoseLogSynchronization", updatePen.getDoseLog().getLastDoseLogSynchronization().getTime()/1000);
        } else {
          // 0 stands for a pen whose dose log has not been synchronized.
          doseLog.put("lastDoseLogSynchronization", 0);
        }
        for (Dose dose:updatePen.getDoseLog().getDoses()) {
          JSONObject newDose = new JSONObject();
          float units = dose.getUnits();
          // -9 marks a dose with no readable unit value.
          if (Float.isNaN(units)) {
            units = -9;
          }
          newDose.put("units", units);
          newDose.put("doseTime", dose.getDoseTime().getTime()/1000);
          newDose.put("statusReporter", dose.getStatusReporter());
          newDose.put("penStatus", dose.getPenStatus());
          newDose.put("secondsSinceInternalClockStart", dose.getSecondsSinceInternalClockStart());
          // 同步时间
          newDose.put("synchronizationTime", dose.getSynchronizedDate().getTime()/1000);
          doses.put(newDose);
        }
        doseLog.put("doses", doses);
      }
      pen.put("doseLog", doseLog);

      Log.d(TAG, "错误doseLog："+updatePen.getDoseLogErrorDose());

      // 记录单个错误内容
      Dose doseLogDose = updatePen.getDoseLogErrorDose();
      if (doseLogDose != null) {
        JSONObject newDose = new JSONObject();
        float units = doseLogDose.getUnits();
        if (Float.isNaN(units)) {
          units = -9;
        }
        newDose.put("units", units);
        newDose.put("doseTime", doseLogDose.getDoseTime().getTime()/1000);
        newDose.put("statusReporter", doseLogDose.getStatusReporter());
        newDose.put("penStatus", doseLogDose.getPenStatus());
        newDose.put("secondsSinceInternalClockStart", doseLogDose.getSecondsSinceInternalClockStart());
        // 同步时间
        newDose.put("synchronizationTime", doseLogDose.getSynchronizedDate().getTime()/1000);
        pen.put("doseLogErrorDose", newDose);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return pen;
  }


  // 以下是安卓蓝牙授权的代码部分
  // 初始化蓝牙权限
  private void initBLEPermission() {
    // Without an attached activity nothing is requested and Dart gets no onBLEPermissionCheck
    // event. Events sent: 2 no adapter, 5 Bluetooth on, -1 denied, -2 denied permanently.
    if (currentActivity != null) {
      String[] permissions = null;
      // Android 12 and above use the Bluetooth scan and connect permissions; older versions
      // request location, which BLE scanning needs there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        permissions = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
      }else{
        permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
      }
      XXPermissions.with(currentActivity).permission(permissions).request(new OnPermissionCallback() {
        @Override
        public void onGranted(List<String> permissions, boolean all) {
          Log.d(TAG, "同意权限：" + permissions + "，是否全部同意：" + all);
          //获取蓝牙管理器
          BluetoothManager bluetoothManager = (BluetoothManager) applicationContext.getSystemService(Context.BLUETOOTH_SERVICE);
          // 从蓝牙管理器中获取BLE蓝牙的配置
          BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
          if (bluetoothAdapter == null) {
            // 手机不支持蓝牙
            channel.invokeMethod("onBLEPermissionCheck", 2);
            return;
          }
          if (!bluetoothAdapter.isEnabled()) {
            // If enable() is accepted, 5 is reported after 3 seconds to give the adapter time to
            // switch on; if it is refused, the system enable screen opens with the Bluetooth
            // request code and onActivityResult reports instead.
            boolean enable = bluetoothAdapter.enable();
            if (enable) {
              //请求打开蓝牙 和关闭蓝牙的会有根据蓝牙状态回调
              mHandler.postDelayed(() -> {
                channel.invokeMethod("onBLEPermissionCheck", 5);
              }, 3000);
            } else {
              mHandler.post(() -> openAppSettings(BluetoothAdapter.ACTION_REQUEST_ENABLE, REQUEST_ENABLE_BLE_REQUEST_CODE));
            }
          } else {
            channel.invokeMethod("onBLEPermissionCheck", 5);
          }

        }
        @Override
        public void onDenied(List<String> permissions, boolean never) {
          // Calls the interface's default onDenied before sending the app's own report.
          OnPermissionCallback.super.onDenied(permissions, never);
          Log.d(TAG, "拒绝权限：" + permissions + "，并且不在提示：" + never);
          // 区分是否被永久拒绝
          if (never) {
            channel.invokeMethod("onBLEPermissionCheck", -2);
          } else {
            channel.invokeMethod("onBLEPermissionCheck", -1);
          }
        }
      });
    }
  }

  private void initNotifyPermission() {
    Log.d(TAG, "申请Android通知权限");
    // Android 12 and above request notification, notification-policy and exact-alarm permissions,
    // reporting 1 granted, 2 denied and 3 denied permanently; older versions report 1 without
    // asking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      XXPermissions.with(currentActivity).permission(POST_NOTIFICATIONS, Manifest.permission.ACCESS_NOTIFICATION_POLICY, Manifest.permission.SCHEDULE_EXACT_ALARM).request(new OnPermissionCallback() {
        @Override
        public void onGranted(List<String> permissions, boolean all) {
          Log.d(TAG, "同意推送权限：" + permissions + "，是否全部同意：" + all);
          channel.invokeMethod("onNotifyPermissionChanged", 1);
        }
        @Override
        public void onDenied(List<String> permissions, boolean never) {
          OnPermissionCallback.super.onDenied(permissions, never);
          Log.d(TAG, "拒绝通知权限：" + permissions + "，并且不在提示：" + never);
          int tag = never ? 3 : 2;
          channel.invokeMethod("onNotifyPermissionChanged", tag);
        }
      });
    }else{
      channel.invokeMethod("onNotifyPermissionChanged", 1);
    }
  }

  /**
   * Reports 1 only when all three checks pass and 2 otherwise; it uses currentActivity, so it
   * needs an attached activity.
   */
  private void checkNotificationSetting() {
    Log.d(TAG, "检查Android通知权限");
// ---最基本的授权
    boolean hasPermission = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      hasPermission = ContextCompat.checkSelfPermission(currentActivity, POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
// ---检查通知管理 是否打开
    NotificationManager notificationManager =     (NotificationManager) currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
    boolean isManagerOpen = notificationManager.isNotificationPolicyAccessGranted();
    // ---检查定时器设置
    boolean hasTimePermission = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AlarmManager manager = (AlarmManager)currentActivity.getSystemService(Context.ALARM_SERVICE);
      hasTimePermission = manager.canScheduleExactAlarms();
    }
// --- 回调结果
    if (!hasPermission || !isManagerOpen || !hasTimePermission) {
      channel.invokeMethod("onNotifyPermissionReport", 2);
    }else{
      channel.invokeMethod("onNotifyPermissionReport", 1);
    }
  }

  // 以下是安卓蓝牙连接的目标代码部分
  // 初始化三诺血糖仪的SDK
  private void initMulticriteriaSDKManager(){
    // The cast needs applicationContext to be the Application instance; the auth status is only
    // logged.
    if (sinoSdkHasInit) return;
    MulticriteriaSDKManager.initAndAuthentication((Application) applicationContext, new AuthStatusListener() {
      @Override
      public void onAuthStatus(AuthStatus authStatus) {
        Log.d(TAG, "授权状态："+authStatus.toString());
      }
    });
    // The flag is set straight after the call, whatever the asynchronous auth result turns out to
    // be.
    sinoSdkHasInit = true;
  }

  // 扫描三诺血糖仪的蓝牙（名称匹配的设备直接返回给dart层来处理）
  private void scanBlueTooth(final boolean enable, String name, int timeOut){
    Log.d(TAG, "开始扫描三诺蓝牙设备："+name);
    getOneTouchBLEManager().dortanoScanCallBack = new ScanCallBack() {
      @Override
      public void getScanResult(BluetoothDevice device) {
        Log.d(TAG, "getScanResult: deviceName("+device.getName()+")，mac("+device.getAddress()+")");
        if (device.getName() != null && device.getName().startsWith(name)) {
          String deviceJson = "{\"mac\":\"" + device.getAddress() + "\", \"name\": \"" + device.getName() + "\"}";
          // The Result passed here only logs what Dart replies.
          channel.invokeMethod("findBluetoothDevice", deviceJson, new Result() {
            @Override
            public void success(@Nullable Object o) {
              Log.d(TAG, "原生回调成功："+o);
            }

            @Override
            public void error(@NonNull String s, @Nullable String s1, @Nullable Object o) {
              Log.d(TAG, "原生回调错误："+s1);
            }

            @Override
            public void notImplemented() {
              Log.d(TAG, "原生回调没有实现");
            }
          });
        }else{
          Log.d(TAG, "不是三诺目标设备");
        }
      }
      @Override
      public void complete() {

      }
      @Override
      public void getData(BluetoothDevice device, byte[] bytes) {

      }
    };
  }

  // 停止扫描三诺血糖仪的蓝牙（取消原生扫描查找蓝牙设备时的回调Callback）

  private void stopScan() {
    // Clearing the callback stops scan results from reaching Dart.
    getOneTouchBLEManager().dortanoScanCallBack = null;
  }

  // 连接三诺血糖仪的蓝牙
  private void connectDevices( ArrayList<Map<String, String>> snDevices){
    // Each requested productCode is matched to the first entry of that code in the deviceInfo.json
    // asset, which then gets the requested mac; for [{mac:"AA", productCode:"P1"}, {mac:"BB"}]
    // only the first map is used.
    ArrayList<SNDevice> availableDevices = new ArrayList<>();
    String sinoConfigJson = readAssetsFile("deviceInfo.json", applicationContext);
    // The config is parsed again on each call, so setMac changes only the objects of this call.
    List<SNDevice> datas =  JsonUtils.fromJsonList(sinoConfigJson, SNDevice.class);
    for(int i = 0; i<snDevices.size();i++){
      Map<String,String> snDevice = snDevices.get(i);
      String mac = snDevice.get("mac");
      String productCode = snDevice.get("productCode");
      if(mac == null || productCode == null)
        continue;
      for(SNDevice device: datas){
        if(device.getProductCode().equals(productCode)){
          device.setMac(mac);
          availableDevices.add(device);
          break;
        }
      }
    }

    // Nothing matched, so the SDK is neither initialised nor asked to connect.
    if (availableDevices.size() <1) {
      Log.d(TAG, "没有可以连接的设备");
      return;
    }
    initMulticriteriaSDKManager();
    // 开始连接
    MulticriteriaSDKManager.startConnect(availableDevices, false, new SnCallBack() {
      @Override
      public void onDataComing(SNDevice snDevice, BaseDetectionData bloodData) {
        Log.d(TAG, "onDataComing: ------snDevice---"+bloodData.getData());
        // The detection data is inserted unquoted as the "data" value, so the JSON sent under
        // receiveSinoData is valid only if getData returns JSON text.
        String resultString = "{\"code\":\""+bloodData.getCode()+"\", \"msg\" : \""+bloodData.getMsg()+"\", \"productCode\" : \""+snDevice.getProductCode()+"\", \"mac\" : \""+snDevice.getMac()+"\", \"data\" : "+bloodData.getData()+"}";
        channel.invokeMethod("receiveSinoData", resultString);
      }

      @Override
      public void onDeviceStateChange(SNDevice snDevice, BoothDeviceConnectState connectState) {
        Log.d(TAG, "onDeviceStateChange:"+connectState.toString()+" -----snDevice----"+snDevice.toString());
      }

      @Override
      public void onDetectionStateChange(SNDevice snDevice, DeviceDetectionState detectionState) {
        Log.d(TAG, "onDetectionStateChange:"+detectionState.toString()+" -----snDevice----"+snDevice.toString()+"\n -----detectionState----"+detectionState.toString());
        // History is requested only after the meter reports that its time was set.
        if (detectionState.getStatus() == DeviceDetectionState.DetectionStateEnum.STATE_TIME_SET_SUCCESS){
          Log.d(TAG, "读取历史记录");
          MulticriteriaSDKManager.getHistoryData(snDevice,"0001");
        }
      }
    });
  }

  // 断开血糖仪设备
  private void disConnectSinoDevice( Map<String, String> snDevice){
    // Same productCode lookup as connectDevices, for one device; the SDK is initialised only if a
    // config entry matched.
    ArrayList<SNDevice> willDisconnectDevices = new ArrayList<>();
    String sinoConfigJson = readAssetsFile("deviceInfo.json", applicationContext);
    List<SNDevice> datas =  JsonUtils.fromJsonList(sinoConfigJson, SNDevice.class);
    String mac = snDevice.get("mac");
    String productCode = snDevice.get("productCode");
    if(mac == null || productCode == null){
      Log.d(TAG, "设备不符合要求");
      return;
    }
    for(SNDevice device: datas){
      if(device.getProductCode().equals(productCode)){
        device.setMac(mac);
        willDisconnectDevices.add(device);
        break;
      }
    }
    if (willDisconnectDevices.size() <1) {
      Log.d(TAG, "没有可以断开的设备");
      return;
    }
    initMulticriteriaSDKManager();
    MulticriteriaSDKManager.disConectDevice(willDisconnectDevices);
  }

  /**
   * Lines are joined without line breaks, which keeps JSON content intact; a failed open or read
   * returns whatever was read so far, possibly an empty string.
   */
  private String readAssetsFile(String fileName, Context context) {
    StringBuilder stringBuilder = new StringBuilder();
    InputStream inputStream = null;
    BufferedReader reader = null;
    try {
      inputStream = context.getAssets().open(fileName);
      reader = new BufferedReader(new InputStreamReader(inputStream));

      String line;
      while ((line = reader.readLine()) != null) {
        stringBuilder.append(line);
      }
    } catch (IOException e) {
      // 读取失败时返回已读到的内容
    } finally {
      if (reader != null) {
        try {
          // Closing the reader also closes the wrapped asset stream.
          reader.close();
        } catch (IOException e) {
        }
      }
    }

    return stringBuilder.toString();
  }


  // 以下是诺和诺德扫描nfc的部分

  private boolean startScanNFC() {
    // Returns false without context, activity or an NFC mode, and also on devices without an NFC
    // adapter.
    if (applicationContext == null || currentActivity == null || NP6ScanWithSerialNumbers == null) {
      return false;
    }
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(applicationContext);// 获取默认的NFC控制器
    if (adapter == null || currentActivity == null) {
      return false;
    }
    if (!adapter.isEnabled()) {
      // With NFC switched off, Dart receives errCode 1001, but reader mode is still requested.
      channel.invokeMethod("novoPenScanErr","{\"errCode\":1001, \"msg\":\"NFC未开启\"}");
    }
    // Reader mode limits polling to NFC-A and skips the NDEF check, so each tag is handed raw to
    // nfcReaderCallback while the activity is in the foreground.
    adapter.enableReaderMode(currentActivity, nfcReaderCallback, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    return true;
  }

  private boolean stopScanNFC() {
    // Reader mode is turned off for whatever activity is current at this moment.
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(applicationContext);// 获取默认的NFC控制器
    if (adapter == null) {
      return false;
    }
    adapter.disableReaderMode(currentActivity);
    return true;
  }


  private final NfcAdapter.ReaderCallback nfcReaderCallback = new NfcAdapter.ReaderCallback() {
    public void onTagDiscovered(Tag tag) {
      Log.d(TAG, "发现NFC标签"+tag);
      // Only read mode rebuilds NP6ReadPens. It keeps registered pens whose system id, as a
      // decimal string, equals one of the requested SIDs. In binding mode the list is left as it
      // was.
      // Read once: stopNfcScan may set the field to null on the main thread meanwhile.
      List<String> scanWithSerialNumbers = NP6ScanWithSerialNumbers;
      if(scanWithSerialNumbers != null && !scanWithSerialNumbers.isEmpty()) {
        List<NovoPen> registeredDevices = LocalStorage.INSTANCE.getRegisteredDevices(applicationContext);
        Log.d(TAG, "本地记录的笔："+registeredDevices);
        NP6ReadPens.clear();
        for (NovoPen registeredDevice : registeredDevices) {
          if (scanWithSerialNumbers.contains(String.valueOf(registeredDevice.getSystemId()))) {
            NP6ReadPens.add(registeredDevice);
          }
        }
      }
        // 开始读笔
        Log.d(TAG, "要读的笔"+NP6ReadPens);
        // Runs in both modes with the current time in milliseconds; the result arrives in
        // NP6SynchronizeCallback.
        getManager(applicationContext).synchronize(tag, NP6ReadPens, System.currentTimeMillis(), NP6SynchronizeCallback);
    }
  };

  private void deleteRegisteredNovoPen(Long systemId){
    // Only the local record is removed; Manager and NP6ReadPens are not touched here.
    LocalStorage.INSTANCE.deleteRegisteredDevice(applicationContext,systemId);
  }



  // 以下是应用级的 检查相关权限并跳转设置的部分
  private void openAppSettings(String action,final int requestCode) {
    // Runs on the handler's thread. A given action is started for a result on currentActivity;
    // without one, the app details page opens from the application context, which needs
    // FLAG_ACTIVITY_NEW_TASK.
    mHandler.post(() -> {
      if (action != null && !action.isEmpty()) {
        Intent intent = new Intent(action);
        currentActivity.startActivityForResult(intent, requestCode);
        return;
      }
      // 未指定action时，跳转到应用详情设置页
      Intent intent = new Intent();
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Android 9 and above use the standard app details action; older versions open the settings
      // app's InstalledAppDetails screen by class name.
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", applicationContext.getPackageName(), null);
        intent.setData(uri);
      } else {
        intent.setAction(Intent.ACTION_VIEW);
        intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
        intent.putExtra("com.android.settings.ApplicationPkgName", applicationContext.getPackageName());
      }
      applicationContext.startActivity(intent);
    });
  }

  // 检测是否支持指定的功能如BLE
  private boolean hasHardware(String featureName){
    PackageManager packageManager = applicationContext.getPackageManager();
    // True only if the device declares the named feature.
    return packageManager.hasSystemFeature(featureName);
  }

  public OneTouchBLEManager getOneTouchBLEManager() {
    // The singleton gets the channel only when this plugin first fetches it, so a channel created
    // later is not handed over here.
    if (oneTouchBLEManager == null) {
      oneTouchBLEManager = OneTouchBLEManager.getSingleton(applicationContext);
      oneTouchBLEManager.setMethodChannel(channel);
    }
    return oneTouchBLEManager;
  }
}
