/*
 * Scans for the devices BleCenterManager is waiting on and hands each one back once its MAC shows
 * up in scan results. startScanning begins a scan only when none is running, it is not paused, a
 * manager is set and that manager has waiting devices. Each result is compared with every waiting
 * device's MAC, matches go to onScanDevice, and the scan stops itself once nothing is left
 * waiting. pause stops or restarts the scan, and finish stops it and detaches the manager.
 */
package com.dortano.multicriteriasdk.blebooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.utils.LogUtils;

/**
 * 扫描 BleCenterManager 等待的设备, 找到一台就交回给它去连接
 * 用Android自己的LE扫描和回调, 不会停掉经FastBle进行的扫描
 */
@SuppressLint("MissingPermission")
public class ScanningForConnectManager {
    private static final String TAG = "ScanningForConnectManager";
    private static volatile ScanningForConnectManager instance;
    private BleCenterManager mBleSnCallBack;
    /**
     * Non-null exactly while a scan is running, which is how startScanning tells that one is
     * already active.
     */
    private BluetoothLeScanner mScanner;
    private boolean isPause = false;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results arriving after finish are ignored.
            if (mBleSnCallBack == null) return;
            String mac = result.getDevice().getAddress();
            for (SNDevice device : mBleSnCallBack.getWaitDevices()) {
                // Case-insensitive, so MACs stored in lower case still match the reported address.
                if (mac.equalsIgnoreCase(device.getMac())) {
                    LogUtils.i(TAG, "onScanResult: 找到设备 " + device.getName() + "：" + mac);
                    // onScanDevice removes the device from the waiting list, so the same device is
                    // not handed over again on the next result.
                    mBleSnCallBack.onScanDevice(device);
                }
            }
            // The scan stops once the last waiting device has been found.
            if (mBleSnCallBack.getWaitDevices().isEmpty()) {
                stopScanning();
            }
        }
    };

    public static ScanningForConnectManager getInstance() {
        if (instance == null) {
            synchronized (ScanningForConnectManager.class) {
                if (instance == null) {
                    instance = new ScanningForConnectManager();
                }
            }
        }
        return instance;
    }

    public void setBleSnCallBack(BleCenterManager bleSnCallBack) {
        this.mBleSnCallBack = bleSnCallBack;
    }

    public void startScanning() {
        // 已在扫描, 暂停中, 或没有等待的设备时不扫描
        if (mScanner != null || isPause || mBleSnCallBack == null || mBleSnCallBack.getWaitDevices().isEmpty())
            return;
        // Uses the manager's context, so BleCenterManager.init must have run first.
        BluetoothAdapter adapter = ((BluetoothManager) mBleSnCallBack.getmContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        // With Bluetooth unavailable, nothing starts and mScanner stays null, so a later call can
        // try again.
        if (mScanner == null) {
            LogUtils.i(TAG, "startScanning: 蓝牙不可用");
            return;
        }
        // Scans with no filters: every advertisement is checked against the waiting list.
        mScanner.startScan(mScanCallback);
    }

    private void stopScanning() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    public void pause(boolean isPause) {
        // Resuming restarts the scan only if devices are still waiting.
        this.isPause = isPause;
        if (isPause) {
            stopScanning();
        } else {
            startScanning();
        }
    }

    public void finish() {
        stopScanning();
        mBleSnCallBack = null;
    }
}
