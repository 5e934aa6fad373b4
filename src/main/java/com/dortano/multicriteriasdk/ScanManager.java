/*
 * Runs one Bluetooth LE scan at a time and reports devices whose advertised name matches a given
 * name, either exactly or as a prefix. scanDevice ends any earlier scan, stores the match rule and
 * the caller's ScanCallBack, starts the platform scanner with the internal ScanCallback, and posts
 * a timeout on the main thread. Each matching result goes to getScanResult and then to getData
 * with the raw scan record. stopScan is reached by the timeout, a new scan or finish; it stops the
 * scanner, clears the caller's callback and calls its complete once per scan.
 */
package com.dortano.multicriteriasdk;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortano.multicriteriasdk.utils.LogUtils;

import java.util.List;

/**
 * 按蓝牙名称扫描(相等或前缀), 到超时或 stopScan 时回调 complete()
 * 用Android自己的LE扫描和回调, 不会停掉经FastBle进行的扫描
 */
@SuppressLint("MissingPermission")
public class ScanManager {
    private static final String TAG = "ScanManager";
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ScanManager instance;
    private Context mContext;
    private BluetoothLeScanner mScanner;
    private ScanCallBack mScanCallBack;
    private String mDeviceName;
    private boolean isEquals;
    /**
     * Main-looper handler, so the timeout, and the complete call it triggers, run on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTimeOut = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback mCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Results with no name are dropped, as are results arriving after stopScan has cleared
            // the callback.
            if (mScanCallBack == null || name == null) return;
            // With isEquals false, "BT-" matches "BT-01"; with isEquals true only a device named
            // exactly "BT-" matches.
            if (isEquals ? name.equals(mDeviceName) : name.startsWith(mDeviceName)) {
                LogUtils.i(TAG, "onScanResult: " + name + "：" + device.getAddress());
                mScanCallBack.getScanResult(device);
                // The scan record may be missing, in which case getData receives null bytes.
                mScanCallBack.getData(device, result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            }
        }
    };

    public static ScanManager getInstance() {
        if (instance == null) {
            synchronized (ScanManager.class) {
                if (instance == null) {
                    instance = new ScanManager();
                }
            }
        }
        return instance;
    }

    /**
     * This context is used when scanDevice is given a null context.
     */
    public void init(Application application) {
        mContext = application;
    }

    /**
     * @param timeOut 超时时间(毫秒)
     * @param filters 扫描过滤条件, null 不过滤
     */
    public void scanDevice(Context context, boolean isEquals, String deviceName, int timeOut, List<ScanFilter> filters, ScanCallBack scanCallBack) {
        // 新的扫描结束上一次的
        stopScan();
        // Uses the passed context if there is one, otherwise the one from init, so init must have
        // run before a scan with a null context.
        BluetoothAdapter adapter = ((BluetoothManager) (context != null ? context : mContext).getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // With no adapter or Bluetooth off, complete is called at once and no timeout is posted,
        // so the caller still gets its complete.
        if (mScanner == null) {
            LogUtils.i(TAG, "scanDevice: 蓝牙不可用");
            scanCallBack.complete();
            return;
        }
        this.isEquals = isEquals;
        mDeviceName = deviceName;
        mScanCallBack = scanCallBack;
        mScanner.startScan(filters, new ScanSettings.Builder().build(), mCallback);
        // timeOut is in milliseconds from now; when it expires, stopScan ends the scan and calls
        // complete.
        mHandler.postDelayed(mTimeOut, timeOut);
    }

    public void stopScan() {
        // The pending timeout is removed first, so an old timeout cannot stop a later scan.
        mHandler.removeCallbacks(mTimeOut);
        // Returning when nothing is scanning keeps complete from being called twice for one scan.
        if (mScanner == null) return;
        mScanner.stopScan(mCallback);
        mScanner = null;
        // The callback is cleared before complete runs, so a new scanDevice started from inside
        // complete keeps its own callback.
        ScanCallBack callBack = mScanCallBack;
        mScanCallBack = null;
        callBack.complete();
    }

    public void finish() {
        stopScan();
    }
}
