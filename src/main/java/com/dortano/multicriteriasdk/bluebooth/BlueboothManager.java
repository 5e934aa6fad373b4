/*
 * Manages classic Bluetooth serial (RFCOMM) links keyed by MAC. connectThenStart records each
 * device and, unless paused, connect creates a socket, stores it in mSockets and opens it on an
 * RxJava io thread. Success broadcasts connect state 2 through SnDeviceReceiver; a failure or
 * close removes the socket and broadcasts state 0. exeCmd writes bytes to a connected socket.
 * State changes go through methods synchronized on the instance, and the background connect checks
 * that its socket is still current before reporting success.
 */
package com.dortano.multicriteriasdk.bluebooth;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.SnDeviceReceiver;
import com.dortano.multicriteriasdk.utils.ByteUtil;
import com.dortano.multicriteriasdk.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.reactivex.schedulers.Schedulers;

/**
 * 经典蓝牙设备管理：每台设备（按 mac）一条串口（SPP）连接，连上报状态 2，断开报状态 0；
 * 暂停期间不连接，恢复后连接尚未连上的设备
 */
@SuppressLint("MissingPermission")
public class BlueboothManager {
    private static final String TAG = "BlueboothManager";
    /**
     * 串口服务 UUID
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static volatile BlueboothManager instance;
    private Context mContext;
    private boolean isPause = false;
    /**
     * 交给本管理器的设备
     */
    private final Map<String, SNDevice> mDevices = new LinkedHashMap<>();
    /**
     * 设备的连接（连接中或已连接）
     */
    private final Map<String, BluetoothSocket> mSockets = new LinkedHashMap<>();

    /**
     * Protected so subclasses can exist; they can change the log tag through getTag.
     */
    protected BlueboothManager() {
    }

    public static BlueboothManager getInstance() {
        if (instance == null) {
            synchronized (BlueboothManager.class) {
                if (instance == null) {
                    instance = new BlueboothManager();
                }
            }
        }
        return instance;
    }

    /**
     * Log tag used by every log call in this class.
     */
    protected String getTag() {
        return TAG;
    }

    public void init(Application application) {
        mContext = application;
    }

    public synchronized void connectThenStart(List<SNDevice> devices) {
        for (SNDevice device : devices) {
            // Devices are recorded even while paused, so pause(false) can connect them later;
            // adding a MAC again replaces its SNDevice.
            mDevices.put(device.getMac(), device);
            if (!isPause) connect(device);
        }
    }

    /**
     * 在后台线程建立串口连接；已在连接的设备不重复连接
     */
    private synchronized void connect(final SNDevice device) {
        // A MAC with a socket is already connecting or connected, so a repeat call does nothing.
        if (mSockets.containsKey(device.getMac())) return;
        final BluetoothSocket socket;
        try {
            // Any failure here, such as no adapter, no context or a MAC the adapter rejects, is
            // caught below and reported as state 0 without storing a socket.
            BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            socket = adapter.getRemoteDevice(device.getMac()).createRfcommSocketToServiceRecord(SPP_UUID);
        } catch (Exception e) {
            LogUtils.a(getTag(), device, "连接失败 " + e);
            SnDeviceReceiver.sendDeviceStatus(mContext, device, new BoothDeviceConnectState(0));
            return;
        }
        // Stored before the connect starts, so a second connect call skips the device and close
        // can reach the socket while it is still connecting.
        mSockets.put(device.getMac(), socket);
        LogUtils.a(getTag(), device, "开始连接");
        // socket.connect() blocks, so it runs on an io scheduler thread instead of the caller's
        // thread.
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect();
                } catch (IOException e) {
                    LogUtils.a(getTag(), device, "连接失败 " + e);
                    // close removes and closes the socket and broadcasts state 0; if a disconnect
                    // already removed it, close does nothing.
                    close(device);
                    return;
                }
                // Holds the lock only for the check, so the success broadcast below runs without
                // it.
                synchronized (BlueboothManager.this) {
                    // 连接期间已断开的设备不再报告连上
                    if (mSockets.get(device.getMac()) != socket) return;
                }
                LogUtils.a(getTag(), device, "连接成功");
                SnDeviceReceiver.sendDeviceStatus(mContext, device, new BoothDeviceConnectState(2));
            }
        });
    }

    /**
     * 关闭设备的连接并报告状态 0
     */
    private synchronized void close(SNDevice device) {
        // Removing first means a second close for the same device returns early and broadcasts
        // nothing.
        BluetoothSocket socket = mSockets.remove(device.getMac());
        if (socket == null) return;
        try {
            // Closing a socket that is still inside connect() makes that connect throw, which
            // calls close again; by then the entry is gone, so nothing is sent twice.
            socket.close();
        } catch (IOException e) {
            LogUtils.e(getTag(), "close: " + e);
        }
        LogUtils.a(getTag(), device, "断开连接");
        // State 0 is broadcast even if close threw.
        SnDeviceReceiver.sendDeviceStatus(mContext, device, new BoothDeviceConnectState(0));
    }

    public synchronized void disConnectDevices(List<SNDevice> devices) {
        for (SNDevice device : devices) {
            // Removed from mDevices so a later pause(false) does not reconnect it.
            mDevices.remove(device.getMac());
            close(device);
        }
    }

    /**
     * 向设备写入指令（byte[] 或十六进制字符串）
     */
    public void exeCmd(SNDevice device, Object command) throws IOException {
        BluetoothSocket socket;
        synchronized (this) {
            // The socket is fetched under the lock but written outside it, so a slow write does
            // not block connects or closes.
            socket = mSockets.get(device.getMac());
        }
        // Commands for devices not yet connected are logged and dropped without an exception.
        if (socket == null || !socket.isConnected()) {
            LogUtils.a(getTag(), device, "未连接，指令未发送");
            return;
        }
        // A byte[] is sent as is; anything else is turned into a string and handed to ByteUtil as
        // hex text.
        byte[] data = command instanceof byte[] ? (byte[]) command : ByteUtil.hexString2Bytes(String.valueOf(command));
        LogUtils.i(getTag(), "exeCmd: " + device.getMac() + "：" + ByteUtil.bytes2HexString(data));
        // An IOException from the link reaches the caller; the socket is not closed or removed
        // here.
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    /**
     * 这些协议没有历史数据指令，只记录日志
     */
    public void getHistoryData(SNDevice device, String number) {
        LogUtils.a(getTag(), device, "不支持获取历史数据 " + number);
    }

    /**
     * 暂停时不连接；恢复时连接尚未连上的设备
     */
    public synchronized void pause(boolean isPause) {
        // Pausing does not close existing links; it only stops new connects.
        this.isPause = isPause;
        if (!isPause) {
            // connect skips devices that already have a socket, so only unconnected ones are
            // started.
            for (SNDevice device : new ArrayList<>(mDevices.values())) {
                connect(device);
            }
        }
    }

    public synchronized void finish() {
        // Each device's close broadcasts state 0 if it had a socket; the pause flag keeps its
        // value.
        for (SNDevice device : new ArrayList<>(mDevices.values())) {
            close(device);
        }
        mDevices.clear();
    }
}
