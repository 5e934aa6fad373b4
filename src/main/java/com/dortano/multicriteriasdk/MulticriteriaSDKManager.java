/*
 * Static facade an app drives the SDK through: init stores the Application and initializes the
 * broadcast, BLE, classic Bluetooth, other-device and scan managers. Connect, disconnect and
 * command calls then route each device by its data protocol code. Codes biochemical_analyzer_bt,
 * urit_u31_bt and Gprinter_printer_ble go to BlueboothManager, HD_id_card_reader to
 * OtherBoothManager, and any other code to BleCenterManager, though several history and upgrade
 * calls go only to BLE. finishAll tears the managers down, and onPause/onResume toggle their pause
 * state.
 */
package com.dortano.multicriteriasdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.dortano.multicriteriasdk.auth.AuthStatusListener;
import com.dortano.multicriteriasdk.bean.StandardBodyData;
import com.dortano.multicriteriasdk.blebooth.BleCenterManager;
import com.dortano.multicriteriasdk.blebooth.ScanningForConnectManager;
import com.dortano.multicriteriasdk.bluebooth.BlueboothManager;
import com.dortano.multicriteriasdk.entity.PharmacyInfo;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.network.BaseCallBack;
import com.dortano.multicriteriasdk.network.HttpUtils;
import com.dortano.multicriteriasdk.otherbooth.OtherBoothManager;
import com.dortano.multicriteriasdk.tool.CalculationData;
import com.dortano.multicriteriasdk.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 多蓝牙协议通信SDK
 */
public class MulticriteriaSDKManager {
    private static final String TAG = MulticriteriaSDKManager.class.getSimpleName();
    /**
     * Set by every init overload and read by getApplication, getString and the permission check;
     * stays null until some init runs.
     */
    private static Application mApplication;

    /**
     * application onCreate初始化
     *
     * @param application
     */
    public static void init(Application application) {
        mApplication = application;
        BroadCastmanager.getInstance().init(mApplication);
        // This overload forces scanning on for the BLE manager and sets no connect timeout.
        BleCenterManager.getInstance().init(mApplication, true);
        BlueboothManager.getInstance().init(mApplication);
        OtherBoothManager.getInstance().init(mApplication);
        //初始化
        ScanManager.getInstance().init(mApplication);
    }


    /**
     * application onCreate初始化
     *
     * @param connectTimeout
     * @param isScanning
     * @param application
     */
    public static void init(long connectTimeout, boolean isScanning, Application application) {
        LogUtils.i(TAG, "初始化");
        mApplication = application;
        BroadCastmanager.getInstance().init(mApplication);
        // The BLE manager is initialized before its timeout is set, and the timeout is passed
        // through with no range check here.
        BleCenterManager.getInstance().init(mApplication, isScanning);
        BleCenterManager.getInstance().setConnectTime(connectTimeout);
        BlueboothManager.getInstance().init(mApplication);
        OtherBoothManager.getInstance().init(mApplication);
        //初始化
        ScanManager.getInstance().init(mApplication);
    }

    /**
     * application onCreate初始化
     *
     * @param connectTimeout
     * @param application
     */
    public static void init(long connectTimeout, Application application) {
        LogUtils.i(TAG, "初始化");
        mApplication = application;
        BroadCastmanager.getInstance().init(mApplication);
        // Same as the three-argument overload except scanning is always enabled.
        BleCenterManager.getInstance().init(mApplication, true);
        BleCenterManager.getInstance().setConnectTime(connectTimeout);
        BlueboothManager.getInstance().init(mApplication);
        OtherBoothManager.getInstance().init(mApplication);
        //初始化
        ScanManager.getInstance().init(mApplication);
    }

    /**
     * application onCreate初始化
     *
     * @param isScanning
     * @param application
     */
    public static void init(boolean isScanning, Application application) {
        LogUtils.i(TAG, "初始化");
        mApplication = application;
        BroadCastmanager.getInstance().init(mApplication);
        // The scanning flag is passed through as given; no connect timeout is set by this
        // overload.
        BleCenterManager.getInstance().init(mApplication, isScanning);
        BlueboothManager.getInstance().init(mApplication);
        OtherBoothManager.getInstance().init(mApplication);
        //初始化
        ScanManager.getInstance().init(mApplication);
    }

    /**
     * 初始化并鉴权
     * @param application
     * @param authStatusListener
     */
    public static void initAndAuthentication(Application application, AuthStatusListener authStatusListener) {
        // Initialization finishes before the authorization request is handed to HttpUtils; the
        // other initAndAuthentication overloads keep the same order.
        init(application);
        authentication(authStatusListener);
    }

    /**
     * 初始化并鉴权
     *
     * @param connectTimeout
     * @param isScanning
     * @param application
     * @param authStatusListener
     */
    public static void initAndAuthentication(long connectTimeout, boolean isScanning, Application application, AuthStatusListener authStatusListener) {
        init(connectTimeout, isScanning, application);
        authentication(authStatusListener);
    }

    /**
     * 初始化并鉴权
     * @param isScanning
     * @param application
     * @param authStatusListener
     */
    public static void initAndAuthentication(boolean isScanning, Application application, AuthStatusListener authStatusListener) {
        init(isScanning, application);
        authentication(authStatusListener);
    }


    /**
     * 初始化并鉴权
     * @param connectTimeout
     * @param application
     * @param authStatusListener
     */
    public static void initAndAuthentication(long connectTimeout, Application application, AuthStatusListener authStatusListener) {
        init(connectTimeout, application);
        authentication(authStatusListener);
    }


    /**
     * 启动鉴权
     */
    public static void authentication(AuthStatusListener authStatusListener) {
        LogUtils.i(TAG, "启动鉴权app");
        LogUtils.a(TAG, null, "启动鉴权app");

        HttpUtils.sdkAuthorization(authStatusListener);
    }

    /**
     * 返回当前Application对象
     *
     * @return
     */
    public static Application getApplication() {
        return mApplication;
    }


    @NonNull
    public static String getString(@StringRes int resId, @Nullable Object... formatArgs) {
        // Before init runs the Application is null, so this returns an empty string instead of
        // throwing; the result is never null.
        if (mApplication != null)
            return mApplication.getString(resId, formatArgs);
        return "";
    }

    /**
     * 注册设备连接状态回调
     *
     * @param snCallBack
     */
    public static void addSnCallBack(SnCallBack snCallBack) {
        // Registers with the shared BroadCastmanager, the same place startConnect adds its
        // optional callback.
        BroadCastmanager.getInstance().addSnDeviceCallback(snCallBack);
    }

    /**
     * 获取标准身体指标
     */
    public static void getStandardBodyData(StandardBodyData data, BaseCallBack callBack) {
        HttpUtils.getStandardBodyData(data, callBack);
    }


    /**
     * 设置终端数据供应商
     *
     * @param agencyInfo
     */
    public static void setAgencyInfo(PharmacyInfo agencyInfo) {
        // Stored in a mutable static field of Constants, so the last call wins for the whole
        // process.
        Constants.mAgencyInfo = agencyInfo;
    }

    /**
     * 连接设备
     *
     * @param snDevice
     */
    public static void startConnect(List<SNDevice> snDevice) {
        // Delegates with a null callback, so no new callback is registered by this call.
        startConnect(snDevice, null);
    }

    /**
     * True on API 31 (Android 12) and later; selects which permission pair checkSelfPermission
     * inspects.
     */
    private static boolean isAndroid12() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    /**
     * 连接设备
     *
     * @param snDevice
     * @param snCallBack
     */
    public static void startConnect(List<SNDevice> snDevice, SnCallBack snCallBack) {
        try {
            // The callback is registered before the empty-list check, so passing an empty or null
            // list still adds it.
            if (snCallBack != null)
                BroadCastmanager.getInstance().addSnDeviceCallback(snCallBack);
            // A null or empty list returns here, skipping the permission log, the managers and
            // scanning.
            if (snDevice == null || snDevice.size() == 0)
                return;

            // Only logs whether permissions are granted; the connect attempt goes ahead either
            // way.
            checkSelfPermission();

            List<SNDevice> snBLEDevices = new ArrayList<>();
            List<SNDevice> snBlueboothDevices = new ArrayList<>();
            List<SNDevice> snOtherDevices = new ArrayList<>();
            // Example: a device with code urit_u31_bt lands in the classic list, HD_id_card_reader
            // in the other list, and one_test_BPG_ble or a null code falls through to the BLE
            // list, because the equals calls are made on the literals.
            for (int i = 0; i < snDevice.size(); i++) {
                SNDevice device = snDevice.get(i);
                String code = device.getDataProtocolCode();
                if ("biochemical_analyzer_bt".equals(code)
                        || "urit_u31_bt".equals(code)
                        || "Gprinter_printer_ble".equals(code)) {
                    snBlueboothDevices.add(device);
                } else if ("HD_id_card_reader".equals(code)) {
                    snOtherDevices.add(device);
                } else {
                    snBLEDevices.add(device);
                }
                LogUtils.i(TAG, "待连接的BLE设备数：" + device.getName());
            }
            LogUtils.i(TAG, "\n待连接的BLE设备数：" + snBLEDevices.size()
                    + "\n经典蓝牙设备数：" + snBlueboothDevices.size()
                    + "\n其它蓝牙设备数：" + snOtherDevices.size());

            // Each manager is called even when its list is empty, so all three run on every
            // non-empty request.
            BleCenterManager.getInstance().connectThenStart(snBLEDevices);
            BlueboothManager.getInstance().connectThenStart(snBlueboothDevices);
            OtherBoothManager.getInstance().connectThenStart(snOtherDevices);

            // The BLE manager is installed as the scanner's callback before startScanning, so the
            // callback is in place when scanning begins.
            ScanningForConnectManager.getInstance().setBleSnCallBack(BleCenterManager.getInstance());

            ScanningForConnectManager.getInstance().startScanning();

        } catch (Exception e) {
            // Any exception, such as a null element in the list, is logged and swallowed here, so
            // the caller gets no error signal.
            e.printStackTrace();
            LogUtils.e(TAG, "startConnect: ----error-----" + e.toString());
        }
    }

    /**
     * Only logs the outcome: it requests nothing and never throws for a denied permission. Below
     * API 31 both location permissions must be granted; from API 31 both BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT.
     */
    private static void checkSelfPermission() {
        if (!isAndroid12()) {
            if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LogUtils.a(TAG, null, "android 12以下拿到所有权限");
            } else {
                LogUtils.a(TAG, null, "android 12没有拿到所有权限");
            }
        } else {
            if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                LogUtils.a(TAG, null, "android 12以上拿到所有权限");
            } else {
                LogUtils.a(TAG, null, "android 12以上没有拿到所有权限");
            }
        }
    }


    /**
     * 连接设备
     * isScanning 是否需要扫描
     *
     * @param snDevice
     * @param isScanning
     * @param snCallBack
     */
    public static void startConnect(List<SNDevice> snDevice, boolean isScanning, SnCallBack snCallBack) {
        // The scanning flag is set on the BLE manager before delegating and is not restored
        // afterwards, so it also holds for later calls.
        BleCenterManager.getInstance().isScanning(isScanning);
        startConnect(snDevice, snCallBack);
    }

    /**
     * 断开设备连接
     *
     * @param snDevice
     */
    public static void disConectDevice(List<SNDevice> snDevice) {
        try {
            LogUtils.i(TAG, "断开设备连接");
            // Unlike startConnect, there is no callback registration or permission check before
            // this early return.
            if (snDevice == null || snDevice.size() == 0)
                return;

            List<SNDevice> snBLEDevices = new ArrayList<>();
            List<SNDevice> snBlueboothDevices = new ArrayList<>();
            List<SNDevice> snOtherDevices = new ArrayList<>();
            // Same routing as startConnect; the two code lists must stay in sync, or a device
            // would be disconnected by a different manager than the one that connected it.
            for (int i = 0; i < snDevice.size(); i++) {
                SNDevice device = snDevice.get(i);
                String code = device.getDataProtocolCode();
                if ("biochemical_analyzer_bt".equals(code)
                        || "urit_u31_bt".equals(code)
                        || "Gprinter_printer_ble".equals(code)) {
                    snBlueboothDevices.add(device);
                } else if ("HD_id_card_reader".equals(code)) {
                    snOtherDevices.add(device);
                } else {
                    snBLEDevices.add(device);
                }
            }

            // Every manager is called, even with an empty list.
            BleCenterManager.getInstance().disConnectDevices(snBLEDevices);
            BlueboothManager.getInstance().disConnectDevices(snBlueboothDevices);
            OtherBoothManager.getInstance().disConnectDevices(snOtherDevices);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "disConectDevice: ----error-----" + e.toString());
        }
    }


    /**
     * 执行指令接口
     *
     * @param snDevice
     * @param command
     */
    public static void exeCmd(SNDevice snDevice, Object command) {
        // A null device returns silently; a device with a null protocol code reaches the BLE
        // branch below.
        if (snDevice == null)
            return;
        try {
            String code = snDevice.getDataProtocolCode();
            // Same three-way routing as startConnect, applied to a single device.
            if ("biochemical_analyzer_bt".equals(code)
                    || "urit_u31_bt".equals(code)
                    || "Gprinter_printer_ble".equals(code)) {
                BlueboothManager.getInstance().exeCmd(snDevice, command);
            } else if ("HD_id_card_reader".equals(code)) {
                OtherBoothManager.getInstance().exeCmd(snDevice, command);
            } else {
                BleCenterManager.getInstance().exeCmd(snDevice, command);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "exeCmd: ----error-----" + e.toString());
        }


    }

    /**
     * 开始测量
     *
     * @param device
     */
    public static void startMeasuring(SNDevice device) {
        if (device == null) return;
        try {
            String code = device.getDataProtocolCode();
            // Only one_test_BPG_ble devices are started; any other code is ignored without notice.
            if ("one_test_BPG_ble".equals(code)) {
                BleCenterManager.getInstance().startMeasuring(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "exeCmd: ----error-----" + e.toString());
        }
    }

    /**
     * 开始升级
     *
     * @param device
     * @param file
     */
    public static void startUpgrade(SNDevice device, File file) {
        try {
            // The device is logged before the null check, so a null device logs "startUpgradenull"
            // and then returns.
            LogUtils.d(TAG, "startUpgrade" + device);
            if (device == null || file == null) return;
            String code = device.getDataProtocolCode();
            LogUtils.d(TAG, "startUpgrade" + code);
            // equals is called on code, so a null protocol code throws and the catch logs it; only
            // pch_50_ble reaches the upgrade.
            if (code.equals("pch_50_ble")) {
                BleCenterManager.getInstance().startUpgrade(device, file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "startUpgrade: ----error-----" + e.toString());
        }
    }

    /**
     * 中断升级
     *
     * @param device
     */
    public static void stopUpgrade(SNDevice device) {
        if (device == null) return;
        try {
            String code = device.getDataProtocolCode();
            // As in startUpgrade, a null protocol code throws into the catch, and only pch_50_ble
            // is stopped.
            if (code.equals("pch_50_ble")) {
                BleCenterManager.getInstance().stopUpgrade(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "stopUpgrade: ----error-----" + e.toString());
        }

    }

    /**
     * 获取硬件升级基本信息
     *
     * @param device
     */
    public static void getVersionInfo(SNDevice device) {
        if (device == null) return;
        try {
            // No protocol filter: every device goes to the BLE manager, whatever its code.
            BleCenterManager.getInstance().getVersionInfo(device);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "stopUpgrade: ----error-----" + e.toString());
        }
    }

    /**
     * 设置设备时间
     * time 时间戳
     */
    public static void setDeviceTime(SNDevice device, long time) {
        if (device == null) return;
        // No try/catch here, so exceptions from the BLE manager reach the caller; the time value
        // is forwarded unchanged.
        BleCenterManager.getInstance().setDeviceTime(device, time);
    }

    /**
     * 获取设备最大可分配流水号
     */
    @Deprecated
    public static void getSerialNumber(SNDevice device, String order_number) {
        if (device == null) return;
        // TextUtils.isEmpty treats null and "" alike, so either becomes "0001" before forwarding.
        if (TextUtils.isEmpty(order_number))
            order_number = "0001";
        // Only sino_standard_ble_01 devices are queried; any other code is ignored.
        if ("sino_standard_ble_01".equals(device.getDataProtocolCode()))
            BleCenterManager.getInstance().getSerialNumber(device, order_number);

    }

    /**
     * 获取设备测试历史编号
     */
    public static void getHistoryOrderNumber(SNDevice device, String order_number) {
        if (device == null) return;
        if (TextUtils.isEmpty(order_number))
            order_number = "0001";
        // Same rule as getSerialNumber: only sino_standard_ble_01 devices are forwarded.
        if ("sino_standard_ble_01".equals(device.getDataProtocolCode()))
            BleCenterManager.getInstance().getHistoryOrderNumber(device, order_number);
    }

    /**
     * 指定订单获取历史数据
     */
    public static void getHistoryData(SNDevice device, String order_number) {
        if (device == null) return;
        if (TextUtils.isEmpty(order_number))
            order_number = "0001";
        // No protocol filter here, unlike the overload that takes a count.
        BleCenterManager.getInstance().getHistoryData(device, order_number);

    }

    public static CalculationData getCalculationData() {
        return CalculationData.getInstance();
    }

    /**
     * 获取当前编号历史数据
     */
    public static void getHistoryData(SNDevice device, String order_number, int count) {
        if (device == null) return;
        if (TextUtils.isEmpty(order_number))
            order_number = "0001";

        String code = device.getDataProtocolCode();
        // Classic codes go to BlueboothManager without the count; every other code, including
        // HD_id_card_reader, goes to BLE with the count.
        if ("biochemical_analyzer_bt".equals(code)
                || "urit_u31_bt".equals(code)
                || "Gprinter_printer_ble".equals(code))
            BlueboothManager.getInstance().getHistoryData(device, order_number);
        else
            BleCenterManager.getInstance().getHistoryData(device, order_number, count);

    }

    /**
     * 清除历史数据
     */
    public static void clearHistoryData(SNDevice device) {
        if (device == null) return;
        // Always handled by the BLE manager, whatever the device's protocol code.
        BleCenterManager.getInstance().clearHistoryData(device);
    }

    /**
     * 清除指定编号历史数据
     */
    public static void clearHistoryData(SNDevice device, String order_number) {
        if (device == null) return;
        // An empty or null number defaults to "0001", as in the history queries.
        if (TextUtils.isEmpty(order_number))
            order_number = "0001";
        BleCenterManager.getInstance().clearHistoryData(device, order_number);
    }

    /**
     * 注销所有管理器，停止扫描，断开连接
     */
    public static void finishAll() {
        try {
            LogUtils.i(TAG, "注销连接");
            // The broadcast manager goes first, then the three connection managers, then both
            // scanners; all share one try block, so an exception in one finish skips the rest.
            BroadCastmanager.getInstance().finish();
            BleCenterManager.getInstance().finish();
            BlueboothManager.getInstance().finish();
            OtherBoothManager.getInstance().finish();
            ScanningForConnectManager.getInstance().finish();
            ScanManager.getInstance().finish();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "finishAll: ----error-----" + e.toString());
        }
    }

    /**
     * 根据蓝牙名称扫描
     *
     * @param context
     * @param deviceName
     * @param isEquals
     * @param timeOut           超时时间
     * @param scanCallBack      设备扫描回调
     */
    @SuppressLint("MissingPermission")
    public static void scanDevice(Context context, String deviceName, boolean isEquals, int timeOut, ScanCallBack scanCallBack) {
        // Arguments are reordered: ScanManager takes isEquals before deviceName, and null fills
        // its fifth parameter.
        ScanManager.getInstance().scanDevice(context, isEquals, deviceName, timeOut, null, scanCallBack);
    }

    /**
     * 停止扫描
     */
    @SuppressLint("MissingPermission")
    public static void stopScan() {
        LogUtils.i(TAG, "stopScan-----");
        ScanManager.getInstance().stopScan();
    }


    /**
     * 设置 日志回调监听
     *
     * @param logListener
     */
    public static void setLogHandler(LogUtils.LogListener logListener) {
        // Replaces any earlier listener in a public static field of LogUtils; null is stored as
        // given.
        LogUtils.mLogListener = logListener;
    }

    /**
     * 生命周期onPause 暂停连接
     */
    public static void onPause() {
        LogUtils.i(TAG, "暂停所有蓝牙连接");
        // Pauses the three connection managers and the connect scanner; ScanManager and
        // BroadCastmanager are left running.
        BleCenterManager.getInstance().pause(true);
        BlueboothManager.getInstance().pause(true);
        OtherBoothManager.getInstance().pause(true);
        ScanningForConnectManager.getInstance().pause(true);
    }

    /**
     * 生命周期onResume 恢复连接
     */
    public static void onResume() {
        LogUtils.i(TAG, "恢复所有蓝牙连接");
        // Mirrors onPause, clearing the pause flag on the same four managers.
        BleCenterManager.getInstance().pause(false);
        BlueboothManager.getInstance().pause(false);
        OtherBoothManager.getInstance().pause(false);
        ScanningForConnectManager.getInstance().pause(false);

    }


    public static void main(String[] args) {
    }
}
