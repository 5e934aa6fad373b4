/*
 * Robolectric tests of the SDK's Bluetooth LE side, driven through shadow adapters, devices, GATT
 * connections and LE scanners instead of real radios. Most tests build a tape device from the
 * app's asset config, start a connection, then play the peripheral through serve, which offers a
 * GATT service with one notifying characteristic and reports the link as connected. Frames are
 * pushed into the SDK by calling the GATT callback directly, and every SDK callback is appended to
 * one shared list, so each test checks the order and text of what the SDK reported. A polling
 * helper drains the main looper while waiting, and finishAll after each test clears the SDK's
 * static state.
 */
package com.dortano.multicriteriasdk.blebooth;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.dortano.multicriteriasdk.MulticriteriaSDKManager;
import com.dortano.multicriteriasdk.ScanCallBack;
import com.dortano.multicriteriasdk.SnCallBack;
import com.dortano.multicriteriasdk.bean.BaseDetectionData;
import com.dortano.multicriteriasdk.bean.DeviceDetectionData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.DeviceDetectionState;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.msg.tape.QNTapeAdapter;
import com.dortano.multicriteriasdk.utils.JsonUtils;

import io.reactivex.Completable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SdkBleTest {
    /**
     * Descriptor UUID given to the notifying characteristic; connect waits until the SDK has
     * written a value to it.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Shared by all SDK callbacks and synchronized because callbacks can come from background
     * threads; each entry is text, such as "state2" for a connection state report.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private final SnCallBack callBack = new SnCallBack() {
        // The code and data are joined with nothing between them, so the tape test strips the
        // first character to get the data alone.
        public void onDataComing(SNDevice d, BaseDetectionData data) { heard.add(data.getCode() + data.getData()); }
        public void onDeviceStateChange(SNDevice d, BoothDeviceConnectState s) { heard.add("state" + s.getmState()); }
        public void onDetectionStateChange(SNDevice d, DeviceDetectionState s) { heard.add(s.getStatus().name()); }
    };
    /**
     * Set by serve and read by connect and send, so serve must run before either of them uses it.
     */
    private BluetoothGattCharacteristic notify;

    @After
    public void tearDown() {
        MulticriteriaSDKManager.finishAll();
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds, idling the main looper each round, then
     * asserts once more so a timeout fails the test.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The QN tape's config from assets/deviceInfo.json, at mac, after the plugin's SDK start. */
    private SNDevice tape(String mac) throws Exception {
        // The adapter is enabled first, since the SDK is expected to need an enabled adapter to
        // scan or connect.
        shadowOf(adapter).setEnabled(true);
        // The authentication status is ignored; these tests only need the SDK started.
        MulticriteriaSDKManager.initAndAuthentication(app, status -> { });
        // The delimiter \A matches only at the start of input, so next returns the whole asset
        // file as one string.
        String json = new Scanner(app.getAssets().open("deviceInfo.json")).useDelimiter("\\A").next();
        // Only the first device listed in the asset file is used.
        SNDevice tape = JsonUtils.fromJsonList(json, SNDevice.class).get(0);
        tape.setMac(mac);
        return tape;
    }

    /** The GATT opened to mac offers the tape's service; allow: whether it lets notification be enabled. */
    private BluetoothGatt serve(String mac, boolean allow) {
        // Takes the first GATT connection opened to this device, so startConnect or
        // connectThenStart must already have run, or get(0) throws.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB7"), 0);
        notify = new BluetoothGattCharacteristic(UUID.fromString("0783B03E-8535-B5A0-7140-A304D2495CB8"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, 0));
        service.addCharacteristic(notify);
        // The service is only offered for discovery; the SDK has to discover it after the
        // connection is reported.
        shadowOf(gatt).addDiscoverableService(service);
        // When allow is false, enabling notification on the characteristic is not permitted, which
        // is how the retry test makes it fail.
        if (allow) shadowOf(gatt).allowCharacteristicNotification(notify);
        // Reports the link as connected, which is expected to start service discovery in the SDK.
        shadowOf(gatt).notifyConnection(mac);
        shadowOf(getMainLooper()).idle();
        return gatt;
    }

    private BluetoothGatt connect(SNDevice tape) throws Exception {
        // Starts the SDK's own connection, which opens the GATT that serve then plays.
        MulticriteriaSDKManager.startConnect(singletonList(tape), false, callBack);
        BluetoothGatt gatt = serve(tape.getMac(), true);
        // Returns only once the SDK has written the descriptor, so frames sent afterwards have a
        // subscriber.
        await(() -> notify.getDescriptor(CCC).getValue() != null);
        return gatt;
    }

    private void send(BluetoothGatt gatt, String frame) {
        // Calls the SDK's GATT callback directly, as if the peripheral had notified these bytes;
        // the frames are plain ASCII.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, frame.getBytes());
        // Drains the main looper so anything the SDK posts while handling the frame reaches the
        // callbacks before the test checks.
        shadowOf(getMainLooper()).idle();
    }

    /** Bytes: 0 '*', 1-5 the reading, 15 '1' = shutting down, 17 'S', 18 the unit, 19 '\n'. */
    @Test
    public void tapeFramesGiveLengthsAndShutdown() throws Exception {
        BluetoothGatt gatt = connect(tape("AA:BB:CC:DD:EE:11"));
        // Clears the connection reports so only the frames' effects are counted.
        heard.clear();
        // Reading "012.3" with unit byte M; the test expects 12.30 cm from it.
        send(gatt, "*012.3000000000" + "00SM\n");
        // Reading "004.5" with unit byte I; the test expects 4.500 in, with three decimals where
        // centimetres get two.
        send(gatt, "*004.5000000000" + "00SI\n");
        // Byte 15 is '1', so this frame must report a shutdown rather than a length.
        send(gatt, "*00000000000000" + "1000\n");
        // Starts with '+' instead of '*', so the test expects the SDK to ignore it.
        send(gatt, "+012.3000000000" + "00SM\n");
        // Ends with '0' instead of '\n', so this frame must be ignored as well.
        send(gatt, "*012.3000000000" + "00SM0");
        // Three entries: two lengths and one shutdown, in the order sent; the last two frames add
        // nothing.
        assertEquals(3, heard.size());
        assertEquals("STATE_SHUTDOWN", heard.get(2));
        String[] lengths = {"12.30cm", "4.500in"};
        for (int i = 0; i < 2; i++) {
            // Drops the one-character code before parsing the data as JSON.
            JSONObject data = new JSONObject(heard.get(i).substring(1));
            JSONObject length = data.getJSONObject("result").getJSONObject("measiureLength");
            // The unit is read from the JSON key measiureLength, spelled as the SDK writes it.
            assertEquals(lengths[i], length.getString("value") + length.getString("unit"));
            assertEquals("ruler", data.getString("type"));
            assertTrue(data.getString("testTime").length() > 0);
        }
    }

    @Test
    public void disconnectAndFinishAll() throws Exception {
        SNDevice tape = tape("AA:BB:CC:DD:EE:12");
        BluetoothGatt gatt = connect(tape);
        MulticriteriaSDKManager.disConectDevice(singletonList(tape));
        // state2 from the connection plus state0 from the disconnect make exactly two reports.
        await(() -> heard.size() == 2);
        assertEquals(asList("state2", "state0"), heard);
        // Disconnecting must also close the GATT, not only report state 0.
        assertTrue(shadowOf(gatt).isClosed());

        List<String> scan = new ArrayList<>();
        // A 60-second timeout, so only finishAll can end this scan within the test.
        MulticriteriaSDKManager.scanDevice(app, "QN", false, 60000, scanCallBack(scan));
        // finishAll must end the running scan at once with a single complete call.
        MulticriteriaSDKManager.finishAll();
        assertEquals(singletonList("complete"), scan);
        // No scan callback may stay registered with the scanner after finishAll.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    private static ScanCallBack scanCallBack(List<String> scan) {
        return new ScanCallBack() {
            // Records each reported device by name and the end of a scan as "complete", so one
            // list shows both matches and scan ends.
            public void getScanResult(BluetoothDevice device) { scan.add(device.getName()); }
            public void complete() { scan.add("complete"); }
            public void getData(BluetoothDevice device, byte[] bytes) { }
        };
    }

    private void advert(String mac, String name) {
        shadowOf(adapter.getRemoteDevice(mac)).setName(name);
        // Builds a scan result with no scan record, RSSI -60 and timestamp 0; only the device and
        // its name matter here.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), null, -60, 0);
        // Delivers the result with callback type 1 to every callback the SDK has registered with
        // the shadow scanner.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) cb.onScanResult(1, result);
    }

    @Test
    public void scanDeviceMatchesNamesUntilTimeOutOrStopAndPauseHoldsConnecting() throws Exception {
        SNDevice tape = tape("AA:BB:CC:DD:EE:13");
        List<String> scan = new ArrayList<>();
        // With the flag false and a 1000 ms timeout, the first scan must report "QN-Tape 1" and
        // not "Other".
        MulticriteriaSDKManager.scanDevice(app, "QN", false, 1000, scanCallBack(scan));
        advert("AA:BB:CC:DD:EE:01", "QN-Tape 1");
        advert("AA:BB:CC:DD:EE:02", "Other");
        // Advances the main looper's clock by the full 1000 ms so the timeout fires and ends the
        // first scan.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With the flag true, the second scan must report only the device named exactly "QN", not
        // "QN-Tape 1".
        MulticriteriaSDKManager.scanDevice(app, "QN", true, 1000, scanCallBack(scan));
        advert("AA:BB:CC:DD:EE:01", "QN-Tape 1");
        advert("AA:BB:CC:DD:EE:03", "QN");
        // stopScan must end the second scan and report complete, giving the four entries checked
        // below.
        MulticriteriaSDKManager.stopScan();
        assertEquals(asList("QN-Tape 1", "complete", "QN", "complete"), scan);

        // While paused, startConnect must not open any GATT connection yet.
        MulticriteriaSDKManager.onPause();
        MulticriteriaSDKManager.startConnect(singletonList(tape), false, callBack);
        assertTrue(shadowOf(adapter.getRemoteDevice(tape.getMac())).getBluetoothGatts().isEmpty());
        MulticriteriaSDKManager.onResume();
        // After resume the held connection is opened, so serve can find the GATT and the device
        // must reach state 2.
        serve(tape.getMac(), true);
        await(() -> heard.contains("state2"));
    }

    @Test
    public void perDeviceCallsReachThatDevicesAdapterAsRouted() throws Exception {
        List<String> calls = new ArrayList<>();
        // Puts a recording proxy into the manager's private adapter map under the device's
        // address, so calls routed to that address land in the proxy.
        Field adapters = BleCenterManager.class.getDeclaredField("mAdapters");
        adapters.setAccessible(true);
        ((Map<String, Object>) adapters.get(BleCenterManager.getInstance())).put("AA:BB:CC:DD:EE:14", Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{DeviceAdapter.class},
                (p, m, a) -> {
                    // Records the method name and, when there are arguments, their list as
                    // Arrays.toString prints it, such as "setTime[5]".
                    calls.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
                    // Always returns null, so only methods whose result the SDK ignores fit this
                    // proxy.
                    return null;
                }));
        File file = new File("fw.bin");
        // The same six calls are made for each protocol code; the expected list shows which of
        // them reach the adapter for that code.
        for (String code : asList("sino_standard_ble_01", "pch_50_ble", "one_test_BPG_ble")) {
            SNDevice d = JsonUtils.fromJsonList("[{\"mac\":\"AA:BB:CC:DD:EE:14\",\"dataProtocolCode\":\"" + code + "\"}]", SNDevice.class).get(0);
            MulticriteriaSDKManager.exeCmd(d, code);
            MulticriteriaSDKManager.startMeasuring(d);
            MulticriteriaSDKManager.startUpgrade(d, file);
            MulticriteriaSDKManager.stopUpgrade(d);
            // For sino_standard_ble_01 the serial number is null, and the adapter is expected to
            // receive "0001" in its place; for the other codes this call is not expected to reach
            // the adapter.
            MulticriteriaSDKManager.getSerialNumber(d, code.equals("sino_standard_ble_01") ? null : "9");
            MulticriteriaSDKManager.getHistoryOrderNumber(d, "7");
        }
        // A device with an address but no protocol code, for the calls expected to reach the
        // adapter whatever the code.
        SNDevice d = JsonUtils.fromJsonList("[{\"mac\":\"AA:BB:CC:DD:EE:14\"}]", SNDevice.class).get(0);
        MulticriteriaSDKManager.getVersionInfo(d);
        MulticriteriaSDKManager.setDeviceTime(d, 5L);
        // An empty history argument is expected to reach the adapter as "0001", as the expected
        // list shows.
        MulticriteriaSDKManager.getHistoryData(d, "");
        MulticriteriaSDKManager.getHistoryData(d, "2", 3);
        MulticriteriaSDKManager.clearHistoryData(d);
        MulticriteriaSDKManager.clearHistoryData(d, "4");
        // The list shows, for example, that pch_50_ble gets upgrade calls but not startMeasuring,
        // while one_test_BPG_ble gets startMeasuring only.
        assertEquals(asList("executeCmd[sino_standard_ble_01]", "getSerialNumber[0001]", "getHistoryOrderNumber[7]",
                "executeCmd[pch_50_ble]", "startUpgrade[fw.bin]", "stopUpgrade",
                "executeCmd[one_test_BPG_ble]", "startMeasuring",
                "getVersionInfo", "setTime[5]", "getHistoryData[0001]", "getHistoryData[2, 3]", "clearHistoryData", "clearHistoryData[4]"), calls);
    }

    @Test
    public void setLogHandlerHearsLogsUntilNull() {
        List<String> logs = new ArrayList<>();
        MulticriteriaSDKManager.init(app);
        // The handler keeps only the message text, so the list can be compared with the SDK's
        // exact log lines.
        MulticriteriaSDKManager.setLogHandler((tag, msg) -> logs.add(msg));
        MulticriteriaSDKManager.authentication(status -> { });
        // The first log line authentication produces must be this exact text.
        assertEquals("启动鉴权app", logs.get(0));
        int count = logs.size();
        // Clearing the handler must stop all further log delivery to it.
        MulticriteriaSDKManager.setLogHandler(null);
        MulticriteriaSDKManager.authentication(status -> { });
        // A second authentication after clearing must add no lines, so the count stays as it was.
        assertEquals(count, logs.size());
    }

    /** Frame "534E" + length + command + function + data + checksum (sum of length..data, last byte). */
    @Test
    public void assemblyDataSetErrorAndSetResut() throws Exception {
        DefaultDeviceAdapter tape = new QNTapeAdapter(BleCenterManager.getInstance(), null);
        // Data 03 04 with command 01 and function 02: checksum 05+01+02+03+04 is 0F.
        assertEquals("534E05010203040F", tape.assemblyData("01", "02", "0304"));
        // 05+01+02+7F+7F is 0x106, and only the last byte 06 is kept.
        assertEquals("534E0501027F7F06", tape.assemblyData("01", "02", "7F7F"));

        DeviceDetectionData data = new DeviceDetectionData();
        // Error byte 0x07 must set both the code and the message.
        tape.setError(data, (byte) 0x07);
        assertEquals("E-7吸样不足", data.getErrorCode() + data.getErrorMsg());
        // After error byte 0x0A the code must still read "E-7".
        tape.setError(data, (byte) 0x0A);
        assertEquals("E-7", data.getErrorCode());

        // With neither a value nor a unit, setResut returns null.
        assertNull(tape.setResut("", null));
        assertNull(tape.setResut(null, null, "x"));
        // A unit alone still gives a result, and a value alone gives one with a null unit.
        assertEquals("cm", tape.setResut("", "cm").getUnit());
        assertNull(tape.setResut("1", null).getUnit());
    }

    @Test
    public void notifyFailureRetriesThreeTimesThenDropsTheLink() throws Exception {
        List<String> logs = Collections.synchronizedList(new ArrayList<>());
        SNDevice tape = tape("AA:BB:CC:DD:EE:15");
        // Keeps only log lines that mention Notify and this device's address, so other devices'
        // logs do not count.
        MulticriteriaSDKManager.setLogHandler((tag, msg) -> {
            if (msg.contains("Notify") && msg.contains(tape.getMac())) logs.add(msg);
        });
        MulticriteriaSDKManager.startConnect(singletonList(tape), false, callBack);
        // Notification is not allowed here, so every attempt by the SDK to enable it fails.
        BluetoothGatt gatt = serve(tape.getMac(), false);
        // Waits for both the state 0 report and the closed GATT, because the test expects both
        // once the retries run out.
        await(() -> heard.contains("state0") && shadowOf(gatt).isClosed());
        MulticriteriaSDKManager.setLogHandler(null);
        // Four Notify lines are expected for this device: the first attempt and three retries.
        assertEquals(4, logs.size());
        assertEquals(asList("state2", "state0"), heard.subList(0, 2));
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** A subclass that uses indication only, and whose preDo throws. */
    @Test
    public void indicationOnlyAdapterOutlivesAThrowingPreDoAndDisconnects() throws Exception {
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
        // Errors RxJava cannot deliver are caught here instead of going to the default handler, so
        // the test can check that none arose.
        RxJavaPlugins.setErrorHandler(uncaught::add);
        SNDevice tape = tape("AA:BB:CC:DD:EE:16");
        boolean[] preDone = {false};
        DefaultDeviceAdapter indicating = new QNTapeAdapter(BleCenterManager.getInstance(), tape) {
            // No notification UUIDs, so the adapter has to subscribe through indication only.
            @Override public UUID[] notificationUUIDs() { return null; }
            // The tape's notification UUIDs are reused as indication UUIDs, so the same
            // characteristic from serve is used.
            @Override public UUID[] indicatorUUIDs() { return super.notificationUUIDs(); }
            // Records that preDo ran, then throws, to check the adapter survives the exception.
            @Override protected void preDo() throws EasyBleException {
                preDone[0] = true;
                throw new EasyBleException();
            }
        };
        try {
            // Connects through this adapter directly rather than through the manager.
            indicating.connectThenStart(tape);
            BluetoothGatt gatt = serve(tape.getMac(), true);
            await(() -> preDone[0]);
            // Queues an empty task on RxJava's single-thread scheduler and blocks until it runs;
            // tasks there run in order, so preDo's task has ended by then.
            Completable.complete().subscribeOn(Schedulers.single()).blockingAwait(); // preDo's task has ended
            // The exception from preDo must not have escaped as an undelivered RxJava error.
            assertTrue(uncaught.isEmpty());
            indicating.disconnect();
            // The adapter must still be able to disconnect and close its GATT after the failed
            // preDo.
            await(() -> shadowOf(gatt).isClosed());
        } finally {
            // Restores RxJava's default handlers so this test's error handler does not affect
            // other tests.
            RxJavaPlugins.reset();
        }
    }
}
