/*
 * Tests the Bluetooth jobs on the "native_implementation" channel against Robolectric's shadow
 * adapter, scanner and GATT. Scans report advertised devices to Dart, an auto-connected meter runs
 * a handshake and a record read through writes and notifications, and a tape reached through
 * connectDevices reports readings as receiveSinoData. A device is faked in three steps: advert
 * hands scan results to the registered scan callbacks, serve offers a GATT service with a notify
 * characteristic and completes the connection, and deviceSends delivers notifications. setUp nulls
 * the OneTouchBLEManager singleton and enables the adapter, and tearDown calls
 * MulticriteriaSDKManager.finishAll. The last test feeds raw advertisement bytes straight to
 * ParsedAd.
 */
package com.mirelor.mini.native_implementation;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import com.clj.fastble.utils.HexUtil;
import com.dortano.multicriteriasdk.MulticriteriaSDKManager;


import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothJobsTest extends ChannelTestBase {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * This is the standard Client Characteristic Configuration descriptor. Writing it is how code
     * under test turns on notifications.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String AUTH_CMD = "01020a0003e6020803ddd7";
    /**
     * Holds the hex of every value set on the meter's write characteristic, in the order they were
     * set.
     */
    private final List<String> written = new ArrayList<>();
    private BluetoothAdapter adapter;
    /**
     * Set by each serve call. deviceSends and connectTape both read it.
     */
    private BluetoothGattCharacteristic notify;

    @Before
    public void setUp() throws Exception {
        Field singleton = OneTouchBLEManager.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // A null receiver works because the field is static. Without this reset, a manager built
        // in an earlier test would carry over.
        singleton.set(null, null);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        MulticriteriaSDKManager.finishAll();
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        // Turns each pair of hex digits into one byte; with an odd length, the last digit is
        // ignored. For example, "ff01" becomes {-1, 1}.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** The device at MAC, named name, advertises adHex. */
    private void advert(String name, String adHex) {
        shadowOf(adapter.getRemoteDevice(MAC)).setName(name);
        // Uses an RSSI of -60 and a timestamp of 0. The same remote device is used for every
        // advert.
        ScanResult result = new ScanResult(adapter.getRemoteDevice(MAC), ScanRecord.parseFromBytes(bytes(adHex)), -60, 0);
        // Only callbacks registered at this moment see the result. So once a scan has stopped,
        // later adverts reach nobody.
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) cb.onScanResult(1, result);
        idle();
    }

    /** The GATT opened to mac offers service svc with notify characteristic chr (and write), then connects. */
    private BluetoothGatt serve(String mac, String svc, String chr, BluetoothGattCharacteristic write, int writeResult) {
        // Takes the first GATT that code under test opened to mac. It fails if no connection has
        // been started.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(mac)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(svc), 0);
        notify = new BluetoothGattCharacteristic(UUID.fromString(chr), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, 0));
        service.addCharacteristic(notify);
        if (write != null) service.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Sets the status of every later write on this GATT. Android defines 0 as GATT_SUCCESS and
        // 257 as GATT_FAILURE.
        shadowOf(gatt).setWriteCharacteristicResult(writeResult);
        // Completing the connection lets the code under test discover the service. idle then runs
        // whatever it posted in response.
        shadowOf(gatt).notifyConnection(mac);
        idle();
        return gatt;
    }

    /** Auto-connect to meter "OneTouch 1234"; its writes get writeResult. */
    private BluetoothGatt connectMeter(int writeResult) {
        call("setAutoConnectOneTouchDeviceSn", new ArrayList<>(singletonList("1234")));
        advert("OneTouch 1234", "03030A18");
        return serve(MAC, "af9df7a1-e595-11e3-96b4-0002a5d5c51b", "af9df7a3-e595-11e3-96b4-0002a5d5c51b",
                new BluetoothGattCharacteristic(UUID.fromString("af9df7a2-e595-11e3-96b4-0002a5d5c51b"),
                        BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
                    @Override
                    public boolean setValue(byte[] value) {
                        written.add(HexUtil.encodeHexStr(value));
                        return super.setValue(value);
                    }
                }, writeResult);
    }

    private static Map<String, String> device(String mac, String productCode) {
        Map<String, String> device = new HashMap<>();
        device.put("mac", mac);
        device.put("productCode", productCode);
        return device;
    }

    /** connectDevices with an unknown device and the QN tape; returns the tape's GATT once the SDK has subscribed. */
    private BluetoothGatt connectTape(Map<String, String> tape) throws InterruptedException {
        // The UNKNOWN device is passed along with the tape so the test can check that it is never
        // connected.
        call("connectDevices", new ArrayList<>(asList(device("AA:BB:CC:DD:EE:00", "UNKNOWN"), tape)));
        BluetoothGatt gatt = serve(tape.get("mac"), "0783b03e-8535-b5a0-7140-a304d2495cb7", "0783b03e-8535-b5a0-7140-a304d2495cb8", null, 0);
        // Polls up to 100 times, 50 ms apart, until the descriptor holds a value, meaning the SDK
        // has subscribed. After about 5 s it stops waiting without failing.
        for (int i = 0; i < 100 && notify.getDescriptor(CCC).getValue() == null; i++) Thread.sleep(50);
        idle();
        return gatt;
    }

    private void deviceSends(BluetoothGatt gatt, String hex) {
        // Calls the GATT callback's onCharacteristicChanged on the notify characteristic, as if
        // the device itself had notified.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, bytes(hex));
        idle();
    }

    @Test
    public void scanNewOneTouchDeviceReportsAdvertisedOneTouchMeters() {
        call("scanNewOneTouchDevice", null);
        advert("OneTouch 1234", "03030A18");
        advert("OneTouch 1234", "03030F18");
        // Only the first advert is reported. The second differs in its advertised data, the third
        // has no name, and the fourth arrives after the scan was stopped.
        advert(null, "0303E7FE");
        call("stopScanNewOneTouchDevice", null);
        advert("OneTouch 1234", "03030A18");
        // The reported "mac" holds the meter's serial, "1234", not its address.
        assertEquals(singletonList("{\"mac\":\"1234\", \"name\": \"OneTouch 1234\"}"), heard("findOneTouchDevice"));
    }

    @Test
    public void autoConnectedMeterHandshakesAndReadsRecords() {
        BluetoothGatt gatt = connectMeter(0);
        // After connecting, the code under test enables notifications and then writes the auth
        // command as its first write.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.getDescriptor(CCC).getValue());
        assertEquals(singletonList(AUTH_CMD), written);
        deviceSends(gatt, "01aabb");
        deviceSends(gatt, "42cc");
        // Worked example: the payloads after each leading byte, aabb and cc, are joined and
        // reported as AABBCC.
        assertEquals(singletonList("AABBCC"), heard("authOneTouch"));

        Map<String, String> packets = new HashMap<>();
        packets.put("packet1", "1,2");
        packets.put("packet2", "3,-4");
        // Each packet is a comma-separated list of byte values. "1,2" is written as 0102, and
        // "3,-4" shows up later as 03fc, because -4 as a byte is 0xfc.
        call("setAuthBLEPacket", packets);
        assertEquals("0102", written.get(written.size() - 1));
        // Advances the main looper clock by 300 ms, so steps that were posted with a delay get to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        deviceSends(gatt, "01000102030405060708090a0b");
        assertEquals(singletonList("01000102030405060708090A0B"), heard("initDataCmd"));

        call("setGlucoseCmd", asList("5,6", "7,8"));
        String record = "0100000000060000000000640000000000000000";
        deviceSends(gatt, record);
        deviceSends(gatt, "0100000000060000000000000000000000000000");
        // Only the first of the two records is reported in the batch.
        assertEquals(singletonList(record), heard("batchGlucoseHex"));
        // The full write order: the glucose commands "5,6" and "7,8" go out as 0506 and 0708, and
        // each is followed by 81.
        assertEquals(asList(AUTH_CMD, "81", "82", "0102", "03fc", "81", "0506", "81", "0708", "81"), written);

        call("disConnectDevice", "1234");
        assertTrue(shadowOf(gatt).isClosed());
        advert("OneTouch 1234", "03030A18");
        // After disconnectDevice, a new advert from the meter opens no second GATT.
        assertEquals(1, shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().size());
    }

    @Test
    public void failedWriteIsSentAgainAndTheQueueGoesOnUntilTheLinkDrops() {
        // Every write fails here. After 300 ms the auth command has been sent again, and once
        // writes succeed the queue moves on to 81 after the device notifies.
        BluetoothGatt gatt = connectMeter(257);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(asList(AUTH_CMD, AUTH_CMD), written);
        shadowOf(gatt).setWriteCharacteristicResult(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        deviceSends(gatt, "01aabb");
        assertEquals(asList(AUTH_CMD, AUTH_CMD, AUTH_CMD, "81"), written);

        shadowOf(gatt).setWriteCharacteristicResult(257);
        deviceSends(gatt, "01aabb");
        shadowOf(gatt).notifyDisconnection(MAC);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Writes fail again and then the link drops. One more write is attempted, and during the
        // following 1000 ms nothing else is sent.
        assertEquals(5, written.size());
    }

    @Test
    public void scanBlueToothReportsGlucoseDevicesByNamePrefix() {
        // Only devices whose name starts with "QN" are reported.
        call("scanBlueTooth", singletonMap("name", "QN"));
        advert("QN-Tape 1", "0303E7FE");
        advert("Other", "0303E7FE");
        assertEquals(singletonList("{\"mac\":\"" + MAC + "\", \"name\": \"QN-Tape 1\"}"), heard("findBluetoothDevice"));
    }

    @Test
    public void connectDevicesSendsEachTapeReading() throws Exception {
        BluetoothGatt gatt = connectTape(device("AA:BB:CC:DD:EE:01", "QN_TAPE"));
        // The device with productCode UNKNOWN never gets a GATT opened to it.
        assertTrue(shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:00")).getBluetoothGatts().isEmpty());
        deviceSends(gatt, "2a30313233340000000000000000000000534d0a");
        JSONObject data = new JSONObject((String) heard("receiveSinoData").get(0));
        assertEquals("QN_TAPE", data.getString("productCode"));
        assertEquals("AA:BB:CC:DD:EE:01", data.getString("mac"));
        assertEquals("1", data.getString("code"));
        // "measiureLength" is the key exactly as it appears in the reported JSON.
        assertEquals("cm", data.getJSONObject("data").getJSONObject("result").getJSONObject("measiureLength").getString("unit"));
    }

    @Test
    public void disConnectSinoDeviceDisconnectsTheTape() throws Exception {
        Map<String, String> tape = device("AA:BB:CC:DD:EE:02", "QN_TAPE");
        BluetoothGatt gatt = connectTape(tape);
        // Passing the same map that connected the tape closes its GATT.
        call("disConnectSinoDevice", tape);
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void parsedAdReads16And128BitServiceListsUpToATruncation() {
        String list16 = "05030A18E7FE";
        UUID deviceInfo = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        UUID dortano = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
        assertEquals(asList(deviceInfo, dortano, UUID.fromString("af9df7a1-e595-11e3-96b4-0002a5d5c51b")),
                ParsedAd.parseData(bytes("020106" + list16 + "11071bc5d5a50200b496e31195e5a1f79daf")).uuids);
        // When the bytes of the 128-bit list stop early, parsing keeps what it had read before
        // that point and returns only the two 16-bit UUIDs.
        assertEquals(asList(deviceInfo, dortano), ParsedAd.parseData(bytes("020106" + list16 + "11071bc5d5a5")).uuids);
    }
}
