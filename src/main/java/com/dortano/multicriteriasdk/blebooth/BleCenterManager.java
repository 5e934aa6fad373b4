/*
 * Coordinates BLE devices by MAC. connectThenStart builds a protocol adapter for each device once,
 * via getFactory, then either queues the device in mWaitDevices for ScanningForConnectManager to
 * find or connects it right away, depending on isScanning. In this class, onScanDevice is where
 * adapters are told to connect; while paused it parks devices in mHoldDevices, and pause(false)
 * replays them. The command methods look up the adapter by MAC and do nothing for unknown devices.
 * disConnectDevices and finish drop adapters and both pending queues, so no later scan or resume
 * reconnects those devices.
 */
package com.dortano.multicriteriasdk.blebooth;

import android.app.Application;
import android.content.Context;

import com.clj.fastble.BleManager;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.tape.QNTapeFactory;
import com.dortano.multicriteriasdk.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ble设备管理: 每台设备(按mac)一个适配器, 由其协议的工厂创建
 * isScanning 为 true 时, 设备等扫描(ScanningForConnectManager)找到后才连接, 否则立即连接;
 * 暂停时连接先挂起, 恢复后继续
 */
public class BleCenterManager {
    private static final String TAG = "BleCenterManager";
    private static volatile BleCenterManager instance;
    private Context mContext;
    /**
     * Defaults to true, so devices wait for a scan unless init or isScanning says otherwise.
     */
    private boolean isScanning = true;
    private boolean isPause = false;
    /**
     * 设备的适配器
     */
    private final Map<String, DeviceAdapter<?>> mAdapters = new LinkedHashMap<>();
    /**
     * 等待扫描发现的设备
     */
    private final Map<String, SNDevice> mWaitDevices = new LinkedHashMap<>();
    /**
     * 暂停期间挂起的连接
     */
    private final Map<String, SNDevice> mHoldDevices = new LinkedHashMap<>();

    public static BleCenterManager getInstance() {
        if (instance == null) {
            synchronized (BleCenterManager.class) {
                if (instance == null) {
                    instance = new BleCenterManager();
                }
            }
        }
        return instance;
    }

    public void init(Application application, boolean isScanning) {
        mContext = application;
        this.isScanning = isScanning;
        // Also initialises FastBle's BleManager; init must run before scanning, because
        // getmContext supplies ScanningForConnectManager's context.
        BleManager.getInstance().init(application);
    }

    public void setConnectTime(long connectTime) {
        // Passes the connection timeout straight to FastBle in whatever unit setConnectOverTime
        // uses.
        BleManager.getInstance().setConnectOverTime(connectTime);
    }

    public void isScanning(boolean isScanning) {
        // Only affects devices passed to later connectThenStart calls; devices already waiting
        // stay queued.
        this.isScanning = isScanning;
    }

    public Context getmContext() {
        return mContext;
    }

    /**
     * 协议对应的适配器工厂
     */
    private DeviceAdapter.Factory getFactory(SNDevice device) {
        // Only the qn_tape_ble protocol code has a factory; any other code gives null, and the
        // device is skipped.
        if ("qn_tape_ble".equals(device.getDataProtocolCode())) {
            return QNTapeFactory.create(this, device);
        }
        return null;
    }

    public void connectThenStart(List<SNDevice> devices) {
        for (SNDevice device : devices) {
            // An adapter already present for this MAC is reused, so calling connectThenStart again
            // for a device does not rebuild it.
            if (!mAdapters.containsKey(device.getMac())) {
                DeviceAdapter.Factory factory = getFactory(device);
                // An unsupported device gets no adapter and is neither queued nor connected.
                if (factory == null) {
                    LogUtils.i(TAG, "connectThenStart: 不支持的协议 " + device.getDataProtocolCode());
                    continue;
                }
                mAdapters.put(device.getMac(), factory.buildDeviceAdapter());
            }
            // With isScanning true, devices A and B wait in mWaitDevices and connect only when a
            // scan reports their MACs; with false, each goes straight through onScanDevice.
            if (isScanning) {
                mWaitDevices.put(device.getMac(), device);
            } else {
                onScanDevice(device);
            }
        }
    }

    /**
     * 等待扫描发现的设备
     */
    public List<SNDevice> getWaitDevices() {
        // Returns a copy, so callers can iterate while onScanDevice removes entries.
        return new ArrayList<>(mWaitDevices.values());
    }

    /**
     * 设备已找到: 连接它, 暂停时挂起
     */
    public void onScanDevice(SNDevice device) {
        // Leaves the waiting list first, so a device found while paused is held rather than waited
        // on a second time.
        mWaitDevices.remove(device.getMac());
        if (isPause) {
            mHoldDevices.put(device.getMac(), device);
            return;
        }
        // A device with no adapter, for example one disconnected in the meantime, is dropped
        // without a connect.
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) {
            adapter.connectThenStart(device);
        }
    }

    public void disConnectDevices(List<SNDevice> devices) {
        for (SNDevice device : devices) {
            mWaitDevices.remove(device.getMac());
            mHoldDevices.remove(device.getMac());
            // Once the adapter is removed, later commands for this MAC are ignored until
            // connectThenStart runs again.
            DeviceAdapter<?> adapter = mAdapters.remove(device.getMac());
            if (adapter != null) {
                adapter.removeDevice();
            }
        }
    }

    public void pause(boolean isPause) {
        this.isPause = isPause;
        if (!isPause) {
            // Loops over a copy because entries are removed from mHoldDevices inside the loop.
            for (SNDevice device : new ArrayList<>(mHoldDevices.values())) {
                // Removed before onScanDevice, which now sees isPause false and connects instead
                // of holding the device again.
                mHoldDevices.remove(device.getMac());
                onScanDevice(device);
            }
        }
    }

    public void finish() {
        // Every adapter is told to remove its device before the maps are cleared; isScanning and
        // isPause keep their values.
        for (DeviceAdapter<?> adapter : mAdapters.values()) {
            adapter.removeDevice();
        }
        mAdapters.clear();
        mWaitDevices.clear();
        mHoldDevices.clear();
    }

    public void exeCmd(SNDevice device, Object command) throws EasyBleException {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        // The command is passed untyped, and the adapter decides what it accepts; EasyBleException
        // from it reaches the caller.
        if (adapter != null) adapter.executeCmd(command);
    }

    public void startMeasuring(SNDevice device) {
        // Like every command method here, a MAC with no adapter is a no-op.
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.startMeasuring();
    }

    public void startUpgrade(SNDevice device, File file) {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.startUpgrade(file);
    }

    public void stopUpgrade(SNDevice device) {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.stopUpgrade();
    }

    public void getVersionInfo(SNDevice device) {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.getVersionInfo();
    }

    public void setDeviceTime(SNDevice device, long time) {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.setTime(time);
    }

    public void getSerialNumber(SNDevice device, String number) {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.getSerialNumber(number);
    }

    public void getHistoryOrderNumber(SNDevice device, String number) {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.getHistoryOrderNumber(number);
    }

    public void getHistoryData(SNDevice device, String number) {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.getHistoryData(number);
    }

    public void getHistoryData(SNDevice device, String number, int count) {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.getHistoryData(number, count);
    }

    public void clearHistoryData(SNDevice device) {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.clearHistoryData();
    }

    public void clearHistoryData(SNDevice device, String number) {
        DeviceAdapter<?> adapter = mAdapters.get(device.getMac());
        if (adapter != null) adapter.clearHistoryData(number);
    }
}
