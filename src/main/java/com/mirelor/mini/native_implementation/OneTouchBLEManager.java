/*
 * Bridges a Flutter method channel to BLE glucose meters through the FastBle library. Building the
 * singleton starts a scan that restarts itself whenever it finishes. Adverts are filtered by
 * service UUID and name, then auto-connected by serial suffix, reported to Flutter, or passed to a
 * Dortano scan callback. Once connected, the class subscribes to the notify characteristic and
 * sends an auth command. Each reply is acknowledged and then either passed to Flutter or answered
 * with the next read command from Flutter, and the collected records are sent back as comma-joined
 * hex. Every outgoing packet goes through one FIFO queue with at most one write in flight.
 */
package com.mirelor.mini.native_implementation;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.dortano.multicriteriasdk.ScanCallBack;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OneTouchBLEManager {

    /**
     * The first constant appears only in UUIDS for scan filtering; the service, write and notify
     * UUIDs are the GATT service and characteristics used by every notify and write.
     */
    private static final String kONETOUCH_BLEGlucoseDeviceServiceUUID = "0000180A-0000-1000-8000-00805F9B34FB";
    private static final String kONETOUCH_BLEGlucoseServiceUUID = "AF9DF7A1-E595-11E3-96B4-0002A5D5C51B";
    private static final String kONETOUCH_BLEGlucoseWriteUUID = "AF9DF7A2-E595-11E3-96B4-0002A5D5C51B";
    private static final String kONETOUCH_BLEGlucoseNotifyUUID = "AF9DF7A3-E595-11E3-96B4-0002A5D5C51B";

    /**
     * Appears only in UUIDS, so adverts carrying it pass the same scan filter as OneTouch adverts.
     */
    private static final String kDORTANO_BLEGlucoseDeviceServiceUUID = "0000FEE7-0000-1000-8000-00805F9B34FB";
    // 血糖仪扫描内容
    static ArrayList<String> UUIDS = new ArrayList<String>(Arrays.asList(
            kONETOUCH_BLEGlucoseDeviceServiceUUID, kDORTANO_BLEGlucoseDeviceServiceUUID
    ));
    private static final String TAG = "OneTouchBLEManager";
    private MethodChannel methodChannel;

    /**
     * When true, OneTouch devices whose name matches no auto-connect serial are reported to
     * Flutter as findOneTouchDevice.
     */
    public boolean scanNewOneTouchDevice;
    /**
     * Serial suffixes to match: a scanned OneTouch device whose name ends with one of them is
     * connected automatically. Null disables auto-connect, and disConnectDevice removes entries.
     */
    public List<String> autoConnectSnArr;

    public enum GlucoseState {
        NONE, CONNECTING, CONNECT_FAILED, CONNECT_SUCCESS, DISCONNECTING, DISCONNECTED
    }
    /**
     * Starts as null, which connectDevice lets through, so the first connect attempt goes ahead.
     */
    private GlucoseState state;

    private Context mContext;

    private BleManager bleManager;

    /**
     * Set on connect success and cleared on disconnect; every queued write targets it.
     */
    BleDevice connectBleDevice;


    /**
     * Packets waiting to be written. The head stays in the list while it is being written and is
     * removed only on write success.
     */
    private ArrayList<byte[]> _dataBuffer = new ArrayList<>();
    /**
     * True while a write is in flight, so only one write to the characteristic is pending at a
     * time.
     */
    private boolean _writing = false;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * singleton; used for delayed sends and write retries.
     */
    private Handler mHandler = new Handler();


    /** 三诺设备的回调接口 */
    public ScanCallBack dortanoScanCallBack;

    /**
     * Volatile so that the double-checked locking in getSingleton lets other threads see a fully
     * built instance.
     */
    private static volatile OneTouchBLEManager singleton = null;

    /**
     * Construction starts scanning at once, so the first call to getSingleton begins BLE activity.
     */
    private OneTouchBLEManager(Context context) {
        initOneTouchBleScan(context);
        mContext = context;
    }

    /**
     * Only the first call's context is used; later calls return the existing instance whatever
     * context they pass.
     */
    public static OneTouchBLEManager getSingleton(Context context) {
        if (singleton == null) {
            // 第一次null检查避免不必要的同步
            synchronized (OneTouchBLEManager.class) {
                if (singleton == null) {
                    singleton = new OneTouchBLEManager(context);
                }
            }
        }
        return singleton;
    }


    public void initOneTouchBleScan(Context context) {

        BleManager bleManager = BleManager.getInstance();

        //蓝牙初始化
        bleManager.init((Application) context.getApplicationContext());

        bleManager
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(10000)
                .setOperateTimeout(10000);

        // The scan timeout is very long, and onScanFinished starts a new scan anyway, so scanning
        // keeps running.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(3000000)              // 扫描超时时间
                .build();
        bleManager.initScanRule(scanRuleConfig);

        this.bleManager = bleManager;

        startScan();
    }

    private void startScan() {
        bleManager.scan(bleScanCallback);
    }

    private void stopScan() {
        bleManager.cancelScan();
    }

    public void setMethodChannel(MethodChannel methodChannel) {
        this.methodChannel = methodChannel;
    }

    /**
     * Refused while a connect is pending or a device is connected, so at most one link exists;
     * after CONNECT_FAILED or DISCONNECTED a new attempt is allowed.
     */
    private void connectDevice(BleDevice bleDevice) {
        if (state == GlucoseState.CONNECTING) {
            Log.d(TAG, "正在连接设备。请稍后重试");
            return;
        }
        if (state == GlucoseState.CONNECT_SUCCESS) {
            Log.d(TAG, "已经连接一个设备，同时只能连接一个设备。请稍后重试");
            return;
        }
        setState(GlucoseState.CONNECTING);

        // 开始自动连接
        bleManager.connect(bleDevice, bleGattCallback);

    }

    /**
     * Keeps state and connectBleDevice current; a successful connect is where the notify
     * subscription, and with it the auth exchange, begins.
     */
    private BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            setState(GlucoseState.CONNECTING);
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            setState(GlucoseState.CONNECT_FAILED);
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            setState(GlucoseState.CONNECT_SUCCESS);
            connectBleDevice = bleDevice;
            // 连接成功后订阅通知
            notifyDevice(bleDevice);
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            setState(GlucoseState.DISCONNECTED);
            connectBleDevice = null;
            // Writes queued or in flight for the dropped link are given up, so they are not retried
            // and a new connection's handshake is not held behind them.
            _dataBuffer.clear();
            _writing = false;
        }
    };


    /**
     * A successful subscription lands in onNotifySuccess, which resets the session lists and
     * queues the auth command.
     */
    private void notifyDevice(BleDevice bleDevice) {
        bleManager.notify(
                bleDevice,
                kONETOUCH_BLEGlucoseServiceUUID,
                kONETOUCH_BLEGlucoseNotifyUUID,
                bleNotifyCallback);
    }

    /**
     * Acknowledgements, auth packets and read commands all enter here, so they share one ordered
     * queue.
     */
    private void writeData(byte[] data) {
        _dataBuffer.add(data);
        bleWriteData();
    }

    /**
     * Writes the head without removing it; bleWriteCallback then calls bleWriteNextPack to drop or
     * retry it and start the next packet.
     */
    private void bleWriteData() {
        // 如果正在写数据，直接返回
        if (_writing) {
            Log.d(TAG, "正在写蓝牙数据");
            return;
        }
        // 如果buffer里 空的，直接返回
        if (_dataBuffer.size() == 0) return;

        // 去写蓝牙
        byte[] data = _dataBuffer.get(0);
        _writing = true;
        bleManager.write(connectBleDevice,
                kONETOUCH_BLEGlucoseServiceUUID,
                kONETOUCH_BLEGlucoseWriteUUID,
                data, bleWriteCallback);
    }

    /**
     * On success, the head is removed; on a retry it stays. Either way the flag is cleared before
     * the next packet starts, so a retry resends the head.
     */
    private void bleWriteNextPack(boolean reTry) {
        if (!reTry) {
            // 如果不需要重复发送这一条，就删除
            _dataBuffer.remove(0);
        }
        _writing = false;
        bleWriteData();
    }

    /**
     * Only assigns the field and notifies no one; connectDevice is the only reader of state.
     */
    private void setState(GlucoseState newState) {
        if (newState != state) {
            state = newState;
        }
    }

    private BleScanCallback bleScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            Log.d(TAG, "开始扫描" + success);
        }

        // Each advert must carry a UUID from UUIDS and have a non-null MAC and name. Names without
        // the "OneTouch " prefix go to dortanoScanCallBack. OneTouch names are matched against
        // autoConnectSnArr, and unmatched ones are reported to Flutter only when
        // scanNewOneTouchDevice is set.
        @Override
        public void onLeScan(BleDevice bleDevice) {
            // When the parsed record has no UUIDs, foundDiabetesService stays false and the device
            // is dropped.
            ParsedAd parsedAd = ParsedAd.parseData(bleDevice.getScanRecord());
            // 扫描到UUID 包含糖尿病服务就为 true
            boolean foundDiabetesService = false;
            // 过滤广播中的是否包含糖尿病UUID
            // `UUID.toString()` is lower-case, so it is upper-cased to match the upper-case
            // strings in `UUIDS`.
            if (parsedAd.uuids != null &&
                    !parsedAd.uuids.isEmpty()) {
                for (UUID uuid : parsedAd.uuids) {
                    if  (UUIDS.contains(uuid.toString().toUpperCase())) {
                        foundDiabetesService = true;
                        break;
                    }
                }
            }
            if (!foundDiabetesService) {
                return;
            }
            if (bleDevice.getMac() == null || bleDevice.getName() == null) {
                Log.d(TAG, "设备没有名字，忽略");
                return;
            }
            Log.d(TAG, "onLeScan: " + bleDevice.getName() + ", Mac：" + bleDevice.getMac() );

            // 稳悦智佳设备
            if (!bleDevice.getName().startsWith("OneTouch ")) {
                Log.d(TAG, "稳悦智佳设备名不匹配，识别是否是三诺设备");

                // A device reaches this point only if it also advertised one of the UUIDS entries.
                if (dortanoScanCallBack != null) {

                    dortanoScanCallBack.getScanResult(bleDevice.getDevice());
                } else {
                    Log.d(TAG, "没有设置三诺回调，不处理设备");
                }
                return;
            }

            boolean isNewDevice = true;
            // 扫描到后面字符串相同的设备，就自动连接上
            if (autoConnectSnArr != null) {
                // Matching is by name suffix, e.g. serial "1234" matches "OneTouch AB1234". Only
                // the first matching entry is used, and connectDevice still refuses while a link
                // is pending or up.
                for (String sn : autoConnectSnArr) {
                    if (bleDevice.getName().endsWith(sn)) {
                        isNewDevice = false;
                        connectDevice(bleDevice);
                        break;
                    }
                }
            }

            Log.d(TAG, "是否上报新设备：" + isNewDevice + "-" + scanNewOneTouchDevice);
            if (isNewDevice && scanNewOneTouchDevice) {

                // substring(9) drops the nine-character "OneTouch " prefix, so a device named
                // "OneTouch X9" is sent with mac "X9".
                String arg = "{" +
                        "\"mac\":\"" + bleDevice.getName().substring(9) + "\", " +
                        "\"name\": \"" + bleDevice.getName() + "\"" +
                        "}";

                methodChannel.invokeMethod("findOneTouchDevice", arg);
            }

        }

        @Override
        public void onScanning(BleDevice result) {
            if (result.getName() == null) {
                return;
            }
            Log.d(TAG, "onScanning: " + result.getDevice().getUuids());
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            Log.d(TAG, "onScanFinished: 扫描结束");
            // Restarting here keeps discovery and auto-connect running after each scan ends.
            startScan();
        }
    };


    /**
     * Removing the serial first stops a later scan match from reconnecting it. The live link is
     * dropped only when its name ends with sn, and the state change then arrives through
     * onDisConnected.
     */
    public void disConnectDevice(String sn) {
        // 移除自动连接目标
        if (autoConnectSnArr != null && !autoConnectSnArr.isEmpty()) {
            autoConnectSnArr.remove(sn);
        }

        if (connectBleDevice != null && connectBleDevice.getName().endsWith(sn)) {

            bleManager.disconnect(connectBleDevice);
        }
    }


    /**
     * Expects the keys packet1 and packet2, each a comma-separated decimal byte list in the form
     * sendCmdStr parses; nothing is sent unless both are non-empty.
     */
    public void setAuthBLEPacket(Map<String,String> map) {
        String packet1 = map.get("packet1");
        String packet2 = map.get("packet2");
        // 其中一个为null或没长度，都不做处理

        if (packet1 != null && packet2 != null &&
            packet1.length() > 0 && packet2.length() > 0) {
            
            // 先发送第一条
            sendCmdStr(packet1);

            // packet2 is queued 300 ms after packet1 rather than straight after it.
            mHandler.postDelayed(() -> sendCmdStr(packet2), 300);
        }

        
    }

    /**
     * Starts a new read by clearing collected records, resetting the cursor and sending the first
     * command at once. The remaining commands are sent as the meter's replies arrive in
     * onCharacteristicChanged.
     */
    public void setGlucoseCmd(List<String> cmd) {
        Log.d(TAG, "读数据命令：" + cmd);
        this.glucoseCmd = cmd;
        this.sugarHexArr = new ArrayList<>(0);
        _glucoseIndex = 0;
        glucoseRead();
    }

    /**
     * Read commands from Flutter, each a comma-separated decimal byte string; null until
     * setGlucoseCmd is called.
     */
    List<String> glucoseCmd;



    private BleNotifyCallback bleNotifyCallback = new BleNotifyCallback() {
        @Override
        public void onNotifySuccess() {
            Log.d(TAG, "OneTouch订阅成功");

            // Each new subscription starts a new session and discards the auth fragments and
            // records of any earlier link.
            authHexArr = new ArrayList<>(3);
            sugarHexArr = new ArrayList<>(0);
            _glucoseIndex = 0;

            sendAuthCmd();
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            Log.d(TAG, "OneTouch订阅失败：" + exception.getDescription());
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {


            // 蓝牙特征发生变化，也就是收到了蓝牙返回的数据


            String hexStr = HexUtil.encodeHexStr(data).toUpperCase();

            Log.d(TAG, "收到OneTouch数据：" + hexStr);

            // Packets of one byte or less are neither acknowledged nor stored.
            if (data.length <= 1) return;

            byte headerByte = data[0];

            // Every longer packet is acknowledged before it is interpreted.
            sendConfirmCmd(headerByte);

            // 认证
            authHexArr.add(hexStr.substring(2));
            // All packets, not just auth ones, are appended to authHexArr without their header
            // byte's two hex digits; a packet with header 0x42 then sends the whole accumulated
            // string to Flutter.
            if (headerByte == 0x42) {
                authBle(authHexArr);
            }
            // 读测试次数 => 开始读历史记录
            else if ("01020800030603E844".equals(hexStr)) {
                readTestCounter();
            }
            // 数据初始化命令 => 初始化读取血糖历史数据
            else if (headerByte == 0x01 &&
                    hexStr.length() == 26) {
                // A 13-byte packet (26 hex digits) with header 0x01 is passed to Flutter
                // unchanged.
                initDataCmd(hexStr);
            }
            // 继续读取下一条记录
            else if ("01020800030903D654".equals(hexStr)) {
                // _glucoseIndex is above zero only after setGlucoseCmd has sent a command, so
                // replies that arrive before any read request send nothing.
                if (_glucoseIndex > 0) {
                    glucoseRead();
                }
            }
            // 收到血糖记录数据
            else if (data.length == 20 && data[5] == 0x06){
                // 判断血糖数值是否为0，如果为0，就不上报flutter
                if (((data[10] << 8) & 0xFF00 | (data[11])) != 0) {
                    // A record is a 20-byte packet with 0x06 at index 5, and it is kept only when
                    // bytes 10 and 11 combine to a non-zero value.
                    sugarHexArr.add(hexStr);
                }
                // Every record, kept or not, moves the read on; once the commands run out,
                // glucoseRead sends the batch.
                if (_glucoseIndex > 0) {
                    glucoseRead();
                }
            }



        }
    };


    private BleWriteCallback bleWriteCallback = new BleWriteCallback() {

        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {

            Log.d(TAG, "OneTouch蓝牙写入" + total + "数据：" + HexUtil.encodeHexStr(justWrite));
            // Success removes the written head and starts the next queued packet.
            bleWriteNextPack(false);
        }

        @Override
        public void onWriteFailure(BleException exception) {
            Log.d(TAG, "OneTouch蓝牙写入数据异常：" + exception.getDescription());
            // Retried after a pause, so a write that keeps failing does not spin the main thread.
            mHandler.postDelayed(() -> bleWriteNextPack(true), 300);
        }
    };


    // 认证
    List<String> authHexArr;
    // 血糖值
    List<String> sugarHexArr;
    // 当前游标
    int _glucoseIndex;


    /**
     * Fragments are joined without separators, e.g. ["AB","CD"] gives "ABCD".
     */
    private void authBle(List<String> authHexArr) {
        String authHex = String.join("", authHexArr);
        methodChannel.invokeMethod("authOneTouch", authHex);
    }

    private void initDataCmd(String cmd) {
        methodChannel.invokeMethod("initDataCmd", cmd);
    }

    /**
     * Records are joined with commas, e.g. two records R1 and R2 give "R1,R2"; an empty list sends
     * an empty string.
     */
    private void batchGlucoseHex() {
        String joinedData = String.join(",", sugarHexArr);
        methodChannel.invokeMethod("batchGlucoseHex", joinedData);
    }

    /**
     * Queued once per subscription, from onNotifySuccess.
     */
    private void sendAuthCmd() {
        byte[] authCmd = {
                (byte) 0x01, (byte) 0x02, (byte) 0x0A, (byte) 0x00, (byte) 0x03, (byte) 0xE6, (byte) 0x02, (byte) 0x08, (byte) 0x03, (byte) 0xDD, (byte) 0xD7
        };
        writeData(authCmd);
    }

    /**
     * Sent when the exact reply string matched in onCharacteristicChanged arrives.
     */
    private void readTestCounter() {
        byte[] cmd = {
            (byte)0x01,(byte)0x02,(byte)0x0A,(byte)0x00,(byte)0x03,(byte)0x0A,
            (byte)0x02,(byte)0x06,(byte)0x03,(byte)0x0A,(byte)0x3F
        };
        writeData(cmd);
    }

    // 响应血糖仪的返回的数据，明确知道收到数据了，否则会一直上传数据的
    private void sendConfirmCmd(byte headerByte) {

        // Keeps the header's low four bits and sets the top bit: header 0x42 gives 0x82 and header
        // 0x01 gives 0x81.
        byte[] cmd = {(byte) ((headerByte & 0x0F) | 0x80)};
        writeData(cmd);
    }

    /**
     * Each token is parsed as a signed decimal byte, so "1,2,-24" gives 0x01 0x02 0xE8; a token
     * outside -128..127 or not numeric throws NumberFormatException.
     */
    private void sendCmdStr(String str) {
        String[] keywords = str.split(",");
        byte[] cmd =  new byte[keywords.length];
        int cmdIndex = 0;
        for (String keyword : keywords) {
            cmd[cmdIndex++] = Byte.parseByte(keyword);
        }
        writeData(cmd);
    }

    /**
     * With three commands, successive calls send commands 0, 1 and 2 and leave the cursor at 3;
     * the next call sends the batch, as does any call after that until setGlucoseCmd resets the
     * cursor.
     */
    private void glucoseRead() {
        // 如果没有命令，就不读数据
        if (glucoseCmd == null) {
            Log.d(TAG, "glucoseRead: 读数据了，但glucoseCmd为null");
            return;
        }
        Log.d(TAG, "当前游标:" + _glucoseIndex + "，总记命令数:" + glucoseCmd.size());
        if (_glucoseIndex < glucoseCmd.size()) {
            sendCmdStr(glucoseCmd.get(_glucoseIndex));
            _glucoseIndex++;
        } else {
            batchGlucoseHex();
        }
    }


}
