/*
 * Base class for one BLE device. It connects through the FastBle BleManager, subscribes to the
 * device's notification and indication characteristics and forwards every received value to
 * parseData. The flow starts when connectThenStart stores the SNDevice and calls
 * BleManager.connect with this object as the GATT callback. On success it keeps the gatt and
 * BleDevice, broadcasts connected state 2, and after 500 ms asks for notification and then
 * indication. Each successful subscription schedules preDo one second later; each failed one is
 * retried up to three times, two seconds apart, before the link is dropped and state 0 is
 * broadcast. The callbacks share the flags isConnecting and isDisconnect, the two retry counters
 * and serviceUUID, which the write methods reuse. Subclasses supply the UUIDs and parsing, and can
 * use assemblyData, setError and setResut to build frames and results.
 */
package com.dortano.multicriteriasdk.blebooth;

import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.exception.ConnectException;
import com.clj.fastble.exception.GattException;
import com.clj.fastble.exception.OtherException;
import com.clj.fastble.exception.TimeoutException;
import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.ResutInfo;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.SnDeviceReceiver;
import com.dortano.multicriteriasdk.network.HttpUtils;
import com.dortano.multicriteriasdk.utils.ByteUtil;
import com.dortano.multicriteriasdk.utils.LogUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * 这是最基本的Ble typeDevice 逻辑处理类
 * <p>
 * 子类根据不同的协议,需要处理不同特征的通知,指示订阅
 * 重写对应的 notificationUUIDs()  indicatorUUIDs()  serverUUIDs
 */
@SuppressWarnings("All")
public abstract class DefaultDeviceAdapter extends BleGattCallback implements DeviceAdapter<DeviceDetectionData> {
    private final String TAG = "DefaultDeviceAdapter";
    /**
     * Set only by setupDevice and read by nearly every log line and status broadcast, so it must
     * be set before setupConnection or any callback runs.
     */
    private SNDevice snDevice;
    /**
     * 是否正在连接
     */
    private boolean isConnecting = false;
    /**
     * Gatt handed over by a successful connect. onDisConnected closes it, and so does the retry
     * give-up path in the notify and indicate failure handlers.
     */
    private BluetoothGatt mGatt;
    /**
     * Holds the first service UUID once enableNotification or enableIndicator gets past its UUID
     * check. Every write overload passes this field, so a write only reaches the right service
     * after one of those calls has run.
     */
    private String serviceUUID = "";
    /**
     * Set to true by disconnect and cleared by initAdapter. onConnectSuccess checks it so that a
     * connect which completes after disconnect was requested is closed instead of being used.
     */
    private boolean isDisconnect = false;
    protected BleCenterManager mBleCenterManager;
    /**
     * Assigned only in onConnectSuccess. notify, indicate, write, setMtu and disconnect all pass
     * this instance to BleManager, and disconnect does nothing with BleManager while it is null.
     */
    private BleDevice bleDevice;
    /**
     * Message passed by onConnectFail to sndErrorLog. sndErrorLog compares its msg against this
     * field so that a TimeoutException raised during connecting is logged locally but not
     * uploaded.
     */
    private String mErrorMsg = "连接失败";
    /**
     * 通知 打开失败的次数
     */
    private int mNotificationFailureRecord = 0;
    /**
     * 指示 打开失败的次数
     */
    private int mIndicatorFailureRecord = 0;
    /**
     * 调试连接时间
     */
    private long startTime;

    /**
     * The manager is kept for its getmContext(), which every SnDeviceReceiver status broadcast in
     * this class uses.
     */
    public DefaultDeviceAdapter(BleCenterManager mBleCenterManager) {
        this.mBleCenterManager = mBleCenterManager;
    }

    /**
     * 开始连接和接收
     */
    private void setupConnection() {
        LogUtils.a(TAG, snDevice, "开始连接");
        LogUtils.i(TAG, "setupConnection: 连接Ble设备：（" + snDevice.getName() + "：" + snDevice.getMac() + "）");
        // isConnecting goes true before the connect is issued, so connectThenStart ignores further
        // calls. Only onConnectFail, onDisConnected or an exhausted subscribe retry set it back to
        // false; onConnectSuccess leaves it true while the link is up.
        isConnecting = true;
        startTime = System.currentTimeMillis();
        // Passing this as the BleGattCallback routes the connect result to onConnectFail,
        // onConnectSuccess and onDisConnected below. startTime, set just above, feeds the elapsed
        // time logged on success.
        BleManager.getInstance().connect(snDevice.getMac(), this);
    }

    /**
     * Clearing isDisconnect first matters: otherwise a connect started after an earlier
     * disconnect() would be closed straight away in onConnectSuccess.
     */
    private void initAdapter() {
        isDisconnect = false;
        setupConnection();//初始化通讯信息
    }

    /**
     * 连接失败
     *
     * @param error 连接失败的异常
     */
    @Override
    public void onConnectFail(BleDevice bleDevice, BleException error) {
        // Using mErrorMsg as the message means sndErrorLog skips the upload when the failure is a
        // TimeoutException. The counters are reset so the next connection starts with a full retry
        // budget of three for each subscription.
        sndErrorLog(error, mErrorMsg);
        isConnecting = false;
        mNotificationFailureRecord = 0;
        mIndicatorFailureRecord = 0;
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        // True when disconnect() ran while the connect was still pending. The new gatt is then
        // closed, and neither mGatt nor bleDevice is stored and no state is broadcast, so the
        // adapter stays ready for a fresh connectThenStart.
        if (isDisconnect){
            gatt.close();//要释放掉
            isConnecting = false;
            mNotificationFailureRecord = 0;
            mIndicatorFailureRecord = 0;
            LogUtils.a(TAG, snDevice, "快速连接问题，启动断开 status " + status + " gatt " + gatt.toString());
            LogUtils.i(TAG, "onConnectSuccess Ble设备（" + snDevice.getName() + "----" + bleDevice.getName() + "：" + bleDevice.getMac() + "）关闭连接");
        }else {
            // Elapsed time since setupConnection. For example, startTime 1000 and now 1850 log
            // "耗时850毫秒".
            HttpUtils.savaLog(snDevice, "0", "连接成功: 耗时" + (System.currentTimeMillis() - startTime) + "毫秒");
            mGatt = gatt;
            SnDeviceReceiver.sendDeviceStatus(mBleCenterManager.getmContext(), snDevice, new BoothDeviceConnectState(2));
            LogUtils.i(TAG, "onConnectSuccess Ble设备（" + snDevice.getName() + "----" + bleDevice.getName() + "：" + bleDevice.getMac() + "）连接成功");
            // Must be stored before the delayed task below, because enableNotification and
            // enableIndicator pass bleDevice to BleManager.
            this.bleDevice = bleDevice;
            //开始通讯之前间隔500ms
            Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> e) throws Exception {
                    // The task runs on RxJava's shared single-thread scheduler, so the 500 ms
                    // wait, the notification request and then the indication request happen in
                    // that order on one thread. Either request returns at once if its UUIDs are
                    // missing.
                    Thread.sleep(500);
                    enableNotification();
                    enableIndicator();
                }
            }).subscribeOn(Schedulers.single())
                    .subscribe();
        }
    }

    /**
     * Left empty: connection start needs no handling because setupConnection already logged and
     * set its flags.
     */
    @Override
    public void onStartConnect() {

    }

    /**
     * 子类实现 需要前置的指令  主动向设备 发送请求, 获取时间校对,获取版本信息
     */
    protected void preDo() throws EasyBleException {
    }

    /**
     * Runs for both requested and remote disconnects. It closes the stored gatt, broadcasts state
     * 0 and resets isConnecting and both counters, which is what lets connectThenStart connect
     * again.
     */
    @Override
    public void onDisConnected(boolean isActiveDisconnect, BleDevice bleDevice, BluetoothGatt gatt, int status) {
        if (mGatt != null) {
            mGatt.close(); // 销毁连接
        }
        LogUtils.i(TAG, "onDisConnected Ble设备（" + snDevice.getName() + "----" + bleDevice.getName() + "：" + bleDevice.getMac() + "）断开连接 是否是主动调用了断开:" + isActiveDisconnect);
        LogUtils.a(TAG, snDevice, "断开连接 status status " + status + " 是否是主动调用了断开:" + isActiveDisconnect);
        SnDeviceReceiver.sendDeviceStatus(mBleCenterManager.getmContext(), snDevice, new BoothDeviceConnectState(0));
        isConnecting = false;
        mNotificationFailureRecord = 0;
        mIndicatorFailureRecord = 0;
    }

    /**
     * 子类覆写这个，并且enableNotification时，只覆写父类 notificationUUIDs 方法，就可以自动调用
     */
    @Override
    public void enableNotification() {
        // Only element 0 of notificationUUIDs() and serverUUIDs() is used. If either array is null
        // or empty, the method returns without subscribing, which is how an indication-only device
        // skips this step.
        LogUtils.d(TAG, "enableNotification: ");
        UUID[] notification_UUID = notificationUUIDs();
        UUID[] server_UUID = serverUUIDs();
        if (notification_UUID == null || notification_UUID.length == 0 || server_UUID == null || server_UUID.length == 0) {
            return;
        }
        // Shared with the write methods. enableIndicator assigns the same first server UUID again,
        // so the order of the two calls does not change the value.
        serviceUUID = server_UUID[0].toString();

        // The result arrives later in the callback below, not as a return value. Received data
        // also keeps arriving through onCharacteristicChanged for as long as the subscription
        // lasts.
        BleManager.getInstance().notify(
                bleDevice,
                serviceUUID,
                notification_UUID[0].toString(),
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        LogUtils.i(TAG, "onNotifySuccess1 ：通知成功（" + snDevice.getName() + "）");
                        // A success resets the counter, so any later failure gets a fresh three
                        // retries.
                        mNotificationFailureRecord = 0;
                        // preDo runs 1 s after a subscription succeeds. If a subclass supplies
                        // both notification and indication UUIDs, preDo runs once for each
                        // success. An exception it throws goes to the log, not to RxJava's global
                        // handler.
                        Observable.create(new ObservableOnSubscribe<Object>() {
                            @Override
                            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                                Thread.sleep(1000);
                                preDo();
                            }
                        }).subscribeOn(Schedulers.single())
                                .subscribe(o -> { }, t -> LogUtils.a(TAG, snDevice, "preDo失败: " + t));
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Observable.create(new ObservableOnSubscribe<Object>() {
                            @Override
                            public void subscribe(ObservableEmitter<Object> e) throws Exception {

                                // The counter is read before it is incremented. Failures 1 to 3
                                // see 0, 1 and 2, wait 2 s and resubscribe; failure 4 sees 3 and
                                // gives up. That makes four attempts and about 6 s of waiting.
                                // Giving up resets the counter, broadcasts state 0, clears
                                // isConnecting and disconnects and closes mGatt. Each failure
                                // starts its own new thread.
                                if (mNotificationFailureRecord < 3) {
                                    Thread.sleep(2000);
                                    mNotificationFailureRecord++;
                                    enableNotification();
                                } else {
                                    mNotificationFailureRecord = 0;
                                    SnDeviceReceiver.sendDeviceStatus(mBleCenterManager.getmContext(), snDevice, new BoothDeviceConnectState(0));
                                    isConnecting = false;
                                    if (mGatt != null) {
                                        mGatt.disconnect();
                                        mGatt.close();
                                    }
                                }
                            }
                        }).subscribeOn(Schedulers.newThread())
                                .subscribe();
                        // This runs right away on the callback thread while the retry task is
                        // still sleeping, so the count in the message is normally the value from
                        // before this retry's increment.
                        sndErrorLog(exception, "通知Notify打开失败:" + mNotificationFailureRecord);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] characteristicValue) {
                        // The null check only guards the log line; the bytes are always passed on
                        // to parseData.
                        if (bleDevice != null)
                            LogUtils.i(TAG, "Notify1 ：收到来自设备（" + snDevice.getName() + "----" + bleDevice.getName() + " ："
                                    + bleDevice.getMac() + "）的消息 ：" + ByteUtil.bytes2HexString(characteristicValue));
                        // Every notified value is handed to parseData with null as its first
                        // argument and the raw bytes as its second.
                        parseData(null, characteristicValue);
                    }
                });
    }

    /**
     * 子类覆写这个，并且enableIndicator时，只覆写父类 indicatorUUIDs 方法，就可以自动调用
     */
    @Override
    public void enableIndicator() {
        // Mirrors enableNotification. It uses only element 0 of indicatorUUIDs() and serverUUIDs()
        // and returns silently if either array is null or empty.
        UUID[] indicator_UUID = indicatorUUIDs();
        UUID[] server_UUID = serverUUIDs();
        if (indicator_UUID == null || indicator_UUID.length == 0 || server_UUID == null || server_UUID.length == 0) {
            return;
        }

        serviceUUID = server_UUID[0].toString();
        BleManager.getInstance().indicate(
                bleDevice,
                serviceUUID,
                indicator_UUID[0].toString(),
                new BleIndicateCallback() {
                    @Override
                    public void onIndicateSuccess() {
                        LogUtils.i(TAG, "onIndicateSuccess ：（" + snDevice.getName() + "）");
                        // Resetting here keeps the indication retry budget independent of the
                        // notification counter.
                        mIndicatorFailureRecord = 0;
                        Observable.create(new ObservableOnSubscribe<Object>() {
                            @Override
                            public void subscribe(ObservableEmitter<Object> e) throws Exception {
                                Thread.sleep(1000);
                                preDo();
                            }
                        }).subscribeOn(Schedulers.single())
                                .subscribe(o -> { }, t -> LogUtils.a(TAG, snDevice, "preDo失败: " + t));
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {
                        Observable.create(new ObservableOnSubscribe<Object>() {
                            @Override
                            public void subscribe(ObservableEmitter<Object> e) throws Exception {

                                // Same counting as the notification path: three 2 s retries, then
                                // on the fourth failure it gives up, broadcasts state 0 and
                                // disconnects and closes mGatt.
                                if (mIndicatorFailureRecord < 3) {
                                    Thread.sleep(2000);
                                    mIndicatorFailureRecord++;
                                    enableIndicator();
                                } else {
                                    mIndicatorFailureRecord = 0;
                                    SnDeviceReceiver.sendDeviceStatus(mBleCenterManager.getmContext(), snDevice, new BoothDeviceConnectState(0));
                                    isConnecting = false;
                                    if (mGatt != null) {
                                        mGatt.disconnect();
                                        mGatt.close();
                                    }
                                }
                            }
                        }).subscribeOn(Schedulers.newThread())
                                .subscribe();
                        // Like the notification case, the count is read before the retry thread
                        // has incremented it.
                        sndErrorLog(exception, "通知Indicate打开失败:" + mIndicatorFailureRecord);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] characteristicValue) {
                        // A subclass that returns true from isHandleLogByChild suppresses this hex
                        // dump. The notification path always logs and does not consult the hook.
                        if (!isHandleLogByChild())
                            LogUtils.i(TAG, "Indicate ：收到来自设备（" + snDevice.getName() + "----" + bleDevice.getName() + " ："
                                    + bleDevice.getMac() + "）的消息 ：" + ByteUtil.bytes2HexString(characteristicValue));
                        parseData(null, characteristicValue);
                    }
                });
    }

    /**
     * 是否由子类自行打印收到的指示数据日志
     *
     * @return
     */
    protected boolean isHandleLogByChild() {
        // Returning false keeps the indication data log in this class.
        return false;
    }

    /**
     * Sends one failure to the LogUtils.a log, to HttpUtils.savaLog and to the info log. The code
     * uploaded is the GATT status for ConnectException and GattException, and getCode() for the
     * other types. The branch is chosen by the first instanceof test that matches, with plain
     * BleException as the fallback.
     */
    private void sndErrorLog(BleException exception, String msg) {
        if (exception instanceof ConnectException) {
            ConnectException _exception = (ConnectException) exception;
            LogUtils.a(TAG, snDevice, msg + " ConnectException" + _exception.toString());
            HttpUtils.savaLog(snDevice, _exception.getGattStatus() + "", msg + " ConnectException" + _exception.toString());
            LogUtils.i(TAG, "" + snDevice.getName() + msg + " ConnectException " + _exception.toString());
        } else if (exception instanceof OtherException) {
            OtherException _exception = (OtherException) exception;
            LogUtils.a(TAG, snDevice, msg + "OtherException" + _exception.toString());
            HttpUtils.savaLog(snDevice, _exception.getCode() + "", msg + "OtherException:{" + _exception.getDescription() + "}");
            LogUtils.i(TAG, "" + snDevice.getName() + msg + " OtherException " + _exception.toString());
        } else if (exception instanceof TimeoutException) {
            TimeoutException _exception = (TimeoutException) exception;
            LogUtils.a(TAG, snDevice, msg + "TimeoutException" + _exception.toString());
            // Connect failures arrive with msg equal to mErrorMsg, so a connect timeout is logged
            // but not uploaded. A timeout reported by a notify, indicate or write failure is still
            // uploaded.
            if (!mErrorMsg.equals(msg)) {
                HttpUtils.savaLog(snDevice, _exception.getCode() + "", msg + "TimeoutException:{" + _exception.getDescription() + "}");
            }
            LogUtils.i(TAG, "" + snDevice.getName() + msg + " TimeoutException " + _exception.toString());
        } else if (exception instanceof GattException) {
            GattException _exception = (GattException) exception;
            LogUtils.a(TAG, snDevice, msg + " gattException" + _exception.toString());
            HttpUtils.savaLog(snDevice, _exception.getGattStatus() + "", msg + "gattException:{" + _exception.toString() + "}");
            LogUtils.i(TAG, "" + snDevice.getName() + msg + " GattException " + _exception.toString());
        } else {
            LogUtils.a(TAG, snDevice, msg + " BleException" + exception.toString());
            HttpUtils.savaLog(snDevice, exception.getCode() + "", msg + "BleException:{" + exception.getDescription() + "}");
            LogUtils.i(TAG, "" + snDevice.getName() + msg + " BleException " + exception.toString());
        }
    }

    /**
     * 调用 readCharacteristic 触发读取特征请求
     *
     * @param readUUID
     */
    @Override
    public void readCharacteristic(UUID readUUID) {

    }

    /**
     * 调用 readCharacteristic 触发读取特征请求
     *
     * @param readUUID
     * @param next     可以在这里写下一步的动作
     */
    @Override
    public void readCharacteristic(UUID readUUID, BleStep next) {

    }

    /**
     * 断开连接
     */
    @Override
    public void disconnect() {
        // The flag is set before anything else so that a connect still in progress is closed in
        // onConnectSuccess, even when bleDevice is null and nothing else here runs.
        isDisconnect = true;
        LogUtils.d(TAG, "disconnect: ");
        if (bleDevice != null) {
            LogUtils.a(TAG, snDevice, " 主动调用了断开:disconnect");
            UUID[] notification_UUID = notificationUUIDs();
            UUID[] server_UUID = serverUUIDs();
            // As in enableNotification, a device with no notification or service UUIDs (one that
            // uses indication only) has no notification to stop and is just disconnected.
            if (notification_UUID != null && notification_UUID.length > 0 && server_UUID != null && server_UUID.length > 0) {
                // Uses the same element-0 UUIDs that enableNotification subscribed with.
                BleManager.getInstance().stopNotify(bleDevice, server_UUID[0].toString(), notification_UUID[0].toString());
            }
            // The outcome arrives through onDisConnected, which closes mGatt and broadcasts state
            // 0.
            BleManager.getInstance().disconnect(bleDevice);
        }
    }

    @Override
    public void connectThenStart(SNDevice device) {
        LogUtils.i(TAG, "connectThenStart: " + device);
        // isConnecting is still true while a link is up, so calling this on a connected device
        // only logs and returns; a new connection needs a disconnect or failure first.
        if (isConnecting) {
            LogUtils.i(TAG, "connectThenStart: 连接未断开");
            return;
        }
        // The device must be stored before initAdapter, because setupConnection reads its MAC and
        // name.
        setupDevice(device);
        initAdapter();
    }

    @Override
    public void reConnect() {
        LogUtils.d(TAG, "reConnect: ");
        // Skips both the isConnecting check and setupDevice, so it reconnects the previously
        // stored SNDevice even if a connect is already under way.
        initAdapter();
    }

    @Override
    public void removeDevice() {
        // Removing a device only disconnects it; snDevice and the other fields keep their values.
        disconnect();
    }

    public void setupDevice(SNDevice device) {
        // Only stores the reference; no connection is started here.
        this.snDevice = device;
    }

    /**
     * No-op in the base class.
     */
    @Override
    public void processReceivedCommand(byte[] command, byte[] data) {

    }

    /**
     * 调用 writeCharacteristic 触发写特征请求
     *
     * @param characteristicUUID 写入特征的UUID
     */
    @Override
    public void writeCharacteristic(UUID characteristicUUID, byte[] data) {
        // Writes to serviceUUID, as set by the last enable call, using bleDevice from
        // onConnectSuccess. Anything thrown synchronously, such as a NullPointerException from a
        // null characteristicUUID, is caught and logged at debug level.
        try {
            BleManager.getInstance().write(
                    bleDevice,
                    serviceUUID,
                    characteristicUUID.toString(),
                    data,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // BleManager reports progress through current and total, and this logs
                            // each reported part with its bytes in hex.
                            LogUtils.e(TAG, "onWriteSuccess: current:" + current + "==total:" + total + "==justWrite:" + ByteUtil.bytes2HexString(justWrite));
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            LogUtils.e(TAG, "onWriteFailure: " + exception.toString());
                        }
                    }
            );
        } catch (Exception e) {
            LogUtils.d(TAG, "writeCharacteristic: " + e.getMessage());
        }
    }

    /**
     * This overload and the two below do nothing in the base class.
     */
    @Override
    public void writeCharacteristic(UUID characteristicUUID, byte[] data, int describe) {

    }

    @Override
    public void writeCharacteristic(UUID characteristicUUID, byte[] data, int describe, int count, TimeUnit unit) {

    }

    @Override
    public void writeCharacteristic(UUID characteristicUUID, byte[] data, int describe, BleStep before, int count, TimeUnit unit) {

    }

    /**
     * 调用 writeCharacteristic 触发写特征请求
     *
     * @param characteristicUUID 写入特征的UUID
     * @param data       数据
     * @param before
     */
    @Override
    public void writeCharacteristic(UUID characteristicUUID, byte[] data, BleStep before) {
        // Unlike the two-argument overload, a failure is sent through sndErrorLog with "写入失败", so
        // it is also uploaded.
        try {
            BleManager.getInstance().write(
                    bleDevice,
                    serviceUUID,
                    characteristicUUID.toString(),
                    data,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            sndErrorLog(exception, "写入失败");
                        }
                    }
            );
        } catch (Exception e) {
            LogUtils.d(TAG, "writeCharacteristic: " + e.getMessage());
        }
    }

    /**
     * 调用 writeCharacteristic 触发写特征请求
     *
     * @param characteristicUUID 写入特征的UUID
     * @param data       数据
     * @param describe
     */
    @Override
    public void writeCharacteristic(UUID characteristicUUID, byte[] data, int describe, BleStep before) {
        // Logs the target characteristic and the payload in hex before the write is queued.
        // Failures are reported the same way as in the overload above.
        LogUtils.i(TAG, "writeCharacteristic: (" + snDevice.getName() + "----" + snDevice.getMac() + "----" + characteristicUUID + "：" + ByteUtil.bytesToHexString(data));
        try {
            BleManager.getInstance().write(
                    bleDevice,
                    serviceUUID,
                    characteristicUUID.toString(),
                    data,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            sndErrorLog(exception, "写入失败");
                        }
                    }
            );
        } catch (Exception e) {
            LogUtils.d(TAG, "writeCharacteristic: " + e.getMessage());
        }
    }

    /**
     * Requests an MTU of 512 for bleDevice, so it must run after onConnectSuccess. Both the
     * negotiated MTU and any failure are ignored.
     */
    protected void setMtu() {
        BleManager.getInstance().setMtu(bleDevice, 512, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
            }

            @Override
            public void onMtuChanged(int mtu) {
            }
        });
    }

    /**
     * 调用 writeCharacteristic 触发写特征请求
     *
     * @param characteristicUUID 写入特征的UUID
     * @param data       数据
     * @param describe
     */
    @Override
    public void writeCharacteristic(UUID characteristicUUID, byte[] data, boolean describe) {
        // describe goes to BleManager as the boolean after the data, followed by true and 1L. In
        // FastBle's write these are the split flag, whether to send the next part only after the
        // last one succeeded, and the interval in ms between parts.
        try {
            BleManager.getInstance().write(
                    bleDevice,
                    serviceUUID,
                    characteristicUUID.toString(),
                    data,
                    describe,
                    true,
                    1L,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            LogUtils.d(TAG, "onWriteFailure: " + exception.toString());
                        }
                    }
            );
        } catch (Exception e) {
            LogUtils.d(TAG, "writeCharacteristic: " + e.getMessage());
        }
    }

    /**
     * 设置校准时间
     */
    @Override
    public void setTime(long time) {
    }

    /**
     * 获取设备时间
     */
    @Override
    public void getDeviceTime() {
    }

    /**
     * 通过历史编号获取所有记录
     *
     * @param number
     */
    @Override
    public void getHistoryOrderNumber(String number) {
    }

    /**
     * 获取历史编号对应的 历史记录条数
     *
     * @param number
     */
    @Override
    public void getHistoryData(String number) {
    }

    /**
     * 获取历史编号对应（记录段）的 历史记录条数
     *
     * @param number
     * @param measureIndex
     */
    @Override
    public void getHistoryData(String number, int measureIndex) {
    }

    /**
     * 通过历史编号删除记录
     *
     * @param number
     */
    @Override
    public void clearHistoryData(String number) {
    }

    /**
     * 删除所有历史记录
     */
    @Override
    public void clearHistoryData() {
    }

    /**
     * 获取版本信息
     */
    @Override
    public void getVersionInfo() {
    }

    /**
     * 开始测量
     */
    @Override
    public void startMeasuring() {
    }

    /**
     * 获取序列号
     *
     * @param number
     */
    @Deprecated
    @Override
    public void getSerialNumber(String number) {
    }

    /**
     * This and stopUpgrade are no-ops in the base class.
     */
    @Override
    public void startUpgrade(File file) {
    }

    @Override
    public void stopUpgrade() {
    }

    /**
     * 封装组装指令
     *
     * @param command  命令组(1byte)
     * @param function 功能码(1byte)
     * @param data     数据(N bytes)
     * @return
     */
    protected String assemblyData(String command, String function, String data) {
        // The frame is hex text: "534E", then the length, command, function, data and a checksum.
        // Command, function and data must each be whole bytes of hex, because they are converted
        // with hexString2Bytes.
        StringBuffer buffer = new StringBuffer();
        buffer.append("534E");//引导码
        // The appended "00" counts the checksum byte in the length. For example, command "01",
        // function "02" and data "0A0B" give 5 bytes.
        String length = ByteUtil.intToHex(ByteUtil.hexString2Bytes(command + function + data + "00").length);//总包长
        buffer.append(length);
        buffer.append(command);//指令级别
        buffer.append(function);//功能码
        buffer.append(data);//数据域

        byte[] verifyCode = ByteUtil.hexString2Bytes(length + command + function + data);
        int code = 0;
        // Java bytes are signed, so a byte of 0x80 or above lowers the sum. If the length converts
        // to the single byte 0x05 in the example above, the sum is 5+1+2+10+11 = 27.
        for (byte b : verifyCode) {
            code += b;
        }
        String hex = ByteUtil.intToHex(code);
        // Only the last two hex digits of the sum are kept, so the checksum is the sum modulo 256.
        if (hex.length() > 2) {
            hex = hex.substring(hex.length() - 2);
        }
        buffer.append(hex);//校验码

        // Upper-casing makes the frame's case uniform whatever case the inputs and intToHex
        // produce.
        return buffer.toString().toUpperCase();
    }

    /**
     * 根据设备的错误码, 设置错误信息
     *
     * @param data
     * @param errorCode 错误码
     */
    protected void setError(DeviceDetectionData data, byte errorCode) {
        // Codes 0x00 through 0x09 set both a message and "E-n". Any other code leaves data
        // unchanged, so its error fields keep whatever they held before.
        switch (errorCode) {
            case 0x00://仪器错误
                data.setErrorMsg("仪器异常");
                data.setErrorCode("E-0");
                break;
            case 0x01://电力不足
                data.setErrorMsg("电力不足");
                data.setErrorCode("E-1");
                break;
            case 0x02://仪器温度不在测试范围
                data.setErrorMsg("超过仪器测试温度范围");
                data.setErrorCode("E-2");
                break;
            case 0x03://错误操作 使用使用过的试条
                data.setErrorMsg("错误操作，比如使用用过的试条");
                data.setErrorCode("E-3");
                break;
            case 0x04://校正码不正确
                data.setErrorMsg("校正码检测失败");
                data.setErrorCode("E-4");
                break;
            case 0x05://仪器吸入样本到测试完成之间，动了试条或者移动了仪器
                data.setErrorMsg("仪器吸入样本到测试完成之间，拔条");
                data.setErrorCode("E-5");
                break;
            case 0x06://仪器参数错误
                data.setErrorMsg("仪器参数错误");
                data.setErrorCode("E-6");
                break;
            case 0x07://吸样不足
                data.setErrorMsg("吸样不足");
                data.setErrorCode("E-7");
                break;
            case 0x08://吸样不畅
                data.setErrorMsg("吸样不畅");
                data.setErrorCode("E-8");
                break;
            case 0x09://红细胞压积异常
                data.setErrorMsg("红细胞压积异常");
                data.setErrorCode("E-9");
                break;
            default:
                break;
        }
    }

    /**
     * 创建结果集合
     *
     * @param value 值
     * @param unit  单位
     * @return
     */
    protected ResutInfo setResut(String value, String unit) {
        // Returns null only when value is null or "" and unit is null. A call with "" and a unit
        // still returns an info whose value is empty; a null unit is never written onto the
        // result.
        if (TextUtils.isEmpty(value) && unit == null) return null;
        ResutInfo info = new ResutInfo();
        info.setValue(value);
        if (unit != null) {
            info.setUnit(unit);
        }
        return info;
    }

    /**
     * 创建结果集合
     *
     * @param value 值
     * @param unit  单位
     * @return
     */
    protected ResutInfo setResut(String value, String unit, String indicatorOriginalResult) {
        // Same null rule as the two-argument overload. The original result is set every time, even
        // when it is null.
        if (TextUtils.isEmpty(value) && unit == null) return null;
        ResutInfo info = new ResutInfo();
        info.setValue(value);
        info.setIndicatorOriginalResult(indicatorOriginalResult);
        if (unit != null) {
            info.setUnit(unit);
        }
        return info;
    }

}
