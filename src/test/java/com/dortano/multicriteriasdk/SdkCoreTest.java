/*
 * Robolectric tests of the SDK manager's static entry points: licence authentication, the
 * body-data request and classic-device connection, writing and disconnection. Work the SDK does on
 * other threads is waited for with a polling helper that also drains the main looper, since
 * callbacks may be posted there. Listener results go into synchronized lists because they can be
 * added from background threads while the test thread reads them. finishAll after each test resets
 * the SDK's shared static state so tests do not see each other's connections.
 */
package com.dortano.multicriteriasdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.os.Bundle;

import com.dortano.multicriteriasdk.bean.BaseDetectionData;
import com.dortano.multicriteriasdk.bean.StandardBodyData;
import com.dortano.multicriteriasdk.entity.BoothDeviceConnectState;
import com.dortano.multicriteriasdk.entity.DeviceDetectionState;
import com.dortano.multicriteriasdk.entity.SNDevice;
import com.dortano.multicriteriasdk.network.BaseCallBack;
import com.dortano.multicriteriasdk.utils.AuthStatus;
import com.dortano.multicriteriasdk.utils.JsonUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so a leftover connection or scan cannot
        // leak into the next test.
        MulticriteriaSDKManager.finishAll();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds in all, idling the main looper
     * after each sleep so callbacks posted there get to run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Checks once more after the loop, so a condition that never became true fails the test
        // instead of passing silently.
        assertTrue(done.getAsBoolean());
    }

    /** The licence check refuses without a verified answer, with and without an access key. */
    @Test
    public void authenticationRefuses() throws Exception {
        List<AuthStatus> heard = Collections.synchronizedList(new ArrayList<>());
        // First attempt runs with no access key in the app's meta-data.
        MulticriteriaSDKManager.initAndAuthentication(app, heard::add);
        await(() -> heard.size() == 1);
        Bundle meta = new Bundle();
        meta.putString(Constants.ACCESSS_KEY_META_KEY, "some-key");
        // Puts the key into the shadow package manager's application info, so the second attempt
        // reads a non-empty access key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        MulticriteriaSDKManager.authentication(heard::add);
        await(() -> heard.size() == 2);
        // Both attempts must fail, and the shared isAuth flag must stay false after them.
        assertEquals(Arrays.asList(AuthStatus.AUTH_FAILED, AuthStatus.AUTH_FAILED), heard);
        assertFalse(Constants.isAuth);
    }

    @Test
    public void standardBodyDataAnswersFailure() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        // The callback records only which branch ran, and the test then expects exactly one
        // failure and no success.
        MulticriteriaSDKManager.getStandardBodyData(new StandardBodyData(1, 30, 175f, 70f), new BaseCallBack() {
            @Override public void onSuccess(String result) { heard.add("success"); }
            @Override public void onFailure(String msg) { heard.add("failure"); }
        });
        // Waits for the first answer; the equality check below also rules out a second callback
        // having arrived by then.
        await(() -> !heard.isEmpty());
        assertEquals(Collections.singletonList("failure"), heard);
    }

    /** Classic and other codes connect over a serial socket (held while paused), take exeCmd's bytes, report 2 then 0. */
    @Test
    public void classicDevicesConnectWriteAndDisconnect() throws Exception {
        // Devices come from JSON as the SDK would parse them; only the protocol code decides how
        // each one is connected.
        List<SNDevice> devices = JsonUtils.fromJsonList("[{\"name\":\"printer\",\"dataProtocolCode\":\"Gprinter_printer_ble\"},"
                + "{\"name\":\"reader\",\"dataProtocolCode\":\"HD_id_card_reader\"}]", SNDevice.class);
        devices.get(0).setMac("00:11:22:33:44:55");
        devices.get(1).setMac("00:11:22:33:44:66");
        List<String> states = Collections.synchronizedList(new ArrayList<>());
        MulticriteriaSDKManager.init(app);
        // Pausing before startConnect lets the test check that connection attempts are held until
        // resume.
        MulticriteriaSDKManager.onPause();
        MulticriteriaSDKManager.startConnect(devices, new SnCallBack() {
            @Override public void onDataComing(SNDevice device, BaseDetectionData data) { }
            @Override public void onDeviceStateChange(SNDevice device, BoothDeviceConnectState state) {
                states.add(device.getName() + state.getmState());
            }
            @Override public void onDetectionStateChange(SNDevice device, DeviceDetectionState state) { }
        });
        // Gives background work 200 ms and drains the main looper; an empty list afterwards shows
        // nothing connected while paused.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertTrue(states.isEmpty());

        // Resuming releases the held attempts, and each device must then report state 2.
        MulticriteriaSDKManager.onResume();
        await(() -> states.size() == 2);
        // containsAll is used because the two devices may report in either order.
        assertTrue(states.containsAll(Arrays.asList("printer2", "reader2")));

        MulticriteriaSDKManager.exeCmd(devices.get(0), new byte[]{0x1B, 0x40});
        // Gets the shadow of a socket for the printer's address and reads the two bytes exeCmd
        // sent from its output sink.
        ShadowBluetoothSocket socket = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice("00:11:22:33:44:55").createRfcommSocketToServiceRecord(UUID.randomUUID()));
        byte[] written = new byte[2];
        // read must return 2, so exactly the two command bytes are waiting in the sink.
        assertEquals(2, socket.getOutputStreamSink().read(written));
        assertArrayEquals(new byte[]{0x1B, 0x40}, written);

        // Disconnecting both devices must add one state 0 report for each, after the two connect
        // reports.
        MulticriteriaSDKManager.disConectDevice(devices);
        await(() -> states.size() == 4);
        // Only entries 3 and 4 are checked, in any order, since the first two are the connect
        // reports.
        assertTrue(states.subList(2, 4).containsAll(Arrays.asList("printer0", "reader0")));
    }
}
