// Stand-in for FastBle's com.clj.fastble.BleManager (not served): a small replacement over Android's Bluetooth API,
// so that Robolectric's Bluetooth shadows play the device. The scan registers a ScanCallback with the adapter's LE
// scanner (a test plays an advert through ShadowBluetoothLeScanner.getScanCallbacks()); a connection goes through
// connectGatt, service discovery, the CCC descriptor and characteristic writes (a test plays the GATT through
// ShadowBluetoothDevice / ShadowBluetoothGatt). As in FastBle, callbacks come on the main thread. No operate
// time-out is kept: notify, write and MTU requests end on their GATT callback.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.ConnectException;
import com.clj.fastble.exception.GattException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.exception.TimeoutException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BleManager {
    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int SPLIT_WRITE_NUM = 20;
    private static final BleManager INSTANCE = new BleManager();

    private Application context;
    private BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private long connectOverTime = 10000;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanCallback scanCallback;
    private Runnable scanFinish;
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
    }

    /**
     * The flag is ignored in this stub; FastBle turns its log output on or off with it.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    private static BluetoothAdapter adapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? adapter : null;
    }

    /** Each advert goes to onLeScan, each new device to onScanning; the rule's time-out or cancelScan ends the scan. */
    public void scan(final BleScanCallback callback) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        final BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        final ScanCallback leCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BleDevice bleDevice = new BleDevice(result.getDevice(),
                        result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
                handler.post(() -> {
                    callback.onLeScan(bleDevice);
                    for (BleDevice d : found) {
                        if (d.getMac().equals(bleDevice.getMac())) return;
                    }
                    found.add(bleDevice);
                    callback.onScanning(bleDevice);
                });
            }
        };
        scanCallback = leCallback;
        scanFinish = () -> {
            if (scanCallback == leCallback) scanCallback = null;
            leScanner.stopScan(leCallback);
            callback.onScanFinished(found);
        };
        leScanner.startScan(leCallback);
        // Only the rule's time-out is read in this stub; FastBle also filters adverts by the
        // rule's service UUIDs, device names and MAC.
        handler.postDelayed(scanFinish, scanRuleConfig.getScanTimeOut());
        callback.onScanStarted(true);
    }

    public void cancelScan() {
        if (scanCallback == null) return;
        handler.removeCallbacks(scanFinish);
        scanFinish.run();
    }

    public BluetoothGatt connect(String mac, BleGattCallback callback) {
        BluetoothAdapter adapter = adapter();
        return connect(new BleDevice(adapter == null ? null : adapter.getRemoteDevice(mac), null), callback);
    }

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (adapter() == null) {
            callback.onConnectFail(bleDevice, new OtherException("Bluetooth not enable!"));
            return null;
        }
        if (bleDevice == null || bleDevice.getDevice() == null) {
            callback.onConnectFail(bleDevice, new OtherException("Not Found Device Exception Occurred!"));
            return null;
        }
        return new Connection(bleDevice, callback, 0).start();
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Connection c = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(c, uuidService, uuidNotify);
        if (characteristic == null) {
            handler.post(() -> callback.onNotifyFailure(new OtherException("this characteristic not support notify!")));
            return;
        }
        c.notifies.put(characteristic.getUuid(), callback);
        if (!c.subscribe(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            c.notifies.remove(characteristic.getUuid());
            handler.post(() -> callback.onNotifyFailure(new OtherException("gatt setCharacteristicNotification fail")));
        }
    }

    public void indicate(BleDevice bleDevice, String uuidService, String uuidIndicate, BleIndicateCallback callback) {
        Connection c = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(c, uuidService, uuidIndicate);
        if (characteristic == null) {
            handler.post(() -> callback.onIndicateFailure(new OtherException("this characteristic not support indicate!")));
            return;
        }
        c.indicates.put(characteristic.getUuid(), callback);
        if (!c.subscribe(characteristic, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            c.indicates.remove(characteristic.getUuid());
            handler.post(() -> callback.onIndicateFailure(new OtherException("gatt setCharacteristicNotification fail")));
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        Connection c = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(c, uuidService, uuidNotify);
        if (characteristic == null) return false;
        c.notifies.remove(characteristic.getUuid());
        return c.subscribe(characteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        write(bleDevice, uuidService, uuidWrite, data, true, true, 0, callback);
    }

    /** A split write sends 20-byte packets, each after the one before it is written (and the interval has passed). */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        // sendNextWhenLastSuccess is ignored in this stub, so each packet always waits for the
        // write callback of the one before; with false, FastBle sends the packets on the interval
        // without waiting.
        Connection c = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = characteristic(c, uuidService, uuidWrite);
        if (characteristic == null || data == null || data.length == 0) {
            handler.post(() -> callback.onWriteFailure(new OtherException("this characteristic not support write!")));
            return;
        }
        int size = split ? SPLIT_WRITE_NUM : data.length;
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < data.length; i += size) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        Write write = new Write(characteristic, packets, intervalBetweenTwoPackage, callback);
        c.writes.put(characteristic.getUuid(), write);
        c.send(write);
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection c = connections.get(bleDevice.getMac());
        if (c != null) c.mtuCallback = callback;
        if (c == null || c.gatt == null || !c.gatt.requestMtu(mtu)) {
            handler.post(() -> callback.onSetMTUFailure(new OtherException("gatt requestMtu fail")));
        }
    }

    public void disconnect(BleDevice bleDevice) {
        Connection c = connections.get(bleDevice.getMac());
        if (c != null && c.gatt != null) {
            c.active = true;
            c.gatt.disconnect();
        }
    }

    private static BluetoothGattCharacteristic characteristic(Connection c, String uuidService, String uuidCharacteristic) {
        if (c == null || c.gatt == null) return null;
        BluetoothGattService service = c.gatt.getService(UUID.fromString(uuidService));
        return service == null ? null : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    private static class Write {
        final BluetoothGattCharacteristic characteristic;
        final List<byte[]> packets;
        final long interval;
        final BleWriteCallback callback;
        int next = 0;

        Write(BluetoothGattCharacteristic characteristic, List<byte[]> packets, long interval, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.packets = packets;
            this.interval = interval;
            this.callback = callback;
        }
    }

    /** One connect attempt with its GATT; a retry is a new attempt. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final int retry;
        BluetoothGatt gatt;
        boolean connected;
        boolean active;
        boolean ended;
        BleMtuChangedCallback mtuCallback;
        final Map<UUID, BleNotifyCallback> notifies = new ConcurrentHashMap<>();
        final Map<UUID, BleIndicateCallback> indicates = new ConcurrentHashMap<>();
        final Map<UUID, Write> writes = new ConcurrentHashMap<>();
        final Runnable timeout = () -> fail(new TimeoutException());

        Connection(BleDevice bleDevice, BleGattCallback callback, int retry) {
            this.bleDevice = bleDevice;
            this.callback = callback;
            this.retry = retry;
        }

        BluetoothGatt start() {
            connections.put(bleDevice.getMac(), this);
            callback.onStartConnect();
            handler.postDelayed(timeout, connectOverTime);
            BluetoothGatt g = bleDevice.getDevice().connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) gatt = g;
            if (g == null) fail(new OtherException("GATT connect exception occurred!"));
            return g;
        }

        /** Closes the attempt's GATT, then retries while the reconnect count allows, else reports the failure. */
        void fail(BleException exception) {
            if (ended) return;
            ended = true;
            handler.removeCallbacks(timeout);
            if (gatt != null) gatt.close();
            handler.post(() -> {
                if (retry < reConnectCount) {
                    handler.postDelayed(() -> new Connection(bleDevice, callback, retry + 1).start(), reConnectInterval);
                } else {
                    connections.remove(bleDevice.getMac(), this);
                    callback.onConnectFail(bleDevice, exception);
                }
            });
        }

        boolean subscribe(BluetoothGattCharacteristic characteristic, byte[] value) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
            boolean enable = !Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!gatt.setCharacteristicNotification(characteristic, enable) || descriptor == null) return false;
            descriptor.setValue(value);
            return gatt.writeDescriptor(descriptor);
        }

        void send(Write write) {
            write.characteristic.setValue(write.packets.get(write.next));
            if (!gatt.writeCharacteristic(write.characteristic)) {
                writes.remove(write.characteristic.getUuid(), write);
                handler.post(() -> write.callback.onWriteFailure(new OtherException("gatt writeCharacteristic fail")));
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (ended) return;
            gatt = g;
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                handler.removeCallbacks(timeout);
                if (!g.discoverServices()) fail(new OtherException("GATT discover services exception occurred!"));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (!connected) {
                    fail(new ConnectException(status));
                    return;
                }
                ended = true;
                g.close();
                connections.remove(bleDevice.getMac(), this);
                handler.post(() -> callback.onDisConnected(active, bleDevice, g, status));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (ended) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new OtherException("GATT discover services exception occurred!"));
                return;
            }
            connected = true;
            handler.post(() -> callback.onConnectSuccess(bleDevice, g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            BleNotifyCallback notify = notifies.get(uuid);
            BleIndicateCallback indicate = indicates.get(uuid);
            boolean ok = status == BluetoothGatt.GATT_SUCCESS;
            if (!ok) {
                notifies.remove(uuid);
                indicates.remove(uuid);
            }
            handler.post(() -> {
                if (notify != null && ok) notify.onNotifySuccess();
                if (notify != null && !ok) notify.onNotifyFailure(new GattException(status));
                if (indicate != null && ok) indicate.onIndicateSuccess();
                if (indicate != null && !ok) indicate.onIndicateFailure(new GattException(status));
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            BleNotifyCallback notify = notifies.get(characteristic.getUuid());
            BleIndicateCallback indicate = indicates.get(characteristic.getUuid());
            handler.post(() -> {
                if (notify != null) notify.onCharacteristicChanged(value);
                if (indicate != null) indicate.onCharacteristicChanged(value);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            Write write = writes.get(characteristic.getUuid());
            if (write == null) return;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writes.remove(characteristic.getUuid(), write);
                handler.post(() -> write.callback.onWriteFailure(new GattException(status)));
                return;
            }
            int current = ++write.next;
            byte[] justWrite = write.packets.get(current - 1);
            handler.post(() -> write.callback.onWriteSuccess(current, write.packets.size(), justWrite));
            if (current < write.packets.size()) {
                handler.postDelayed(() -> send(write), write.interval);
            } else {
                writes.remove(characteristic.getUuid(), write);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            BleMtuChangedCallback mtuChanged = mtuCallback;
            if (mtuChanged == null) return;
            handler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) mtuChanged.onMtuChanged(mtu);
                else mtuChanged.onSetMTUFailure(new GattException(status));
            });
        }
    }
}
