/*
 * Tests the NovoPen jobs over NFC on the "native_implementation" channel.
 * getNovoPenDeviceInformation and startNfcScanWithScanWithSerialNumbers put the adapter into
 * reader mode, and a tapped tag yields whatever pen ManagerFactory.putPen registered under that
 * tag's id. That pen is reported to Dart as JSON and, when binding, saved by LocalStorage to
 * "device-list" in the "local-devices" app directory. nfcOn declares the NFC feature and enables
 * the shadow adapter before each test. The store tests read and write that file directly with
 * JSONHelper's Gson, alongside the store's own save and delete.
 */
package com.mirelor.mini.native_implementation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import com.microsoft.appcenter.AppCenter;
import com.mirelor.mini.native_implementation.np6.storage.*;
import com.pelbera.digitalhealth.novopen.sdk.*;
import com.pelbera.digitalhealth.novopen.sdk.manager.ManagerFactory;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The NovoPen jobs over NFC and the local store they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NovoPenNfcTest extends ChannelTestBase {
  private ShadowNfcAdapter nfc;

  @Before
  public void nfcOn() {
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
    nfc.setEnabled(true);
  }

  /** A pen of two doses on two days, the second with no readable units. */
  static LocalNovoPen pen(long id, String serial) {
    // The two doses are 86400 s apart, one day, which is why the tests expect two days
    // transferred. The second dose has NaN units.
    List<LocalDose> doses = Arrays.asList(
        new LocalDose(new Date(1_700_000_000_000L), 3600, 4.5f, new Date(1_700_200_000_000L), 1, 1, true, null, null),
        new LocalDose(new Date(1_700_086_400_000L), 90000, Float.NaN, new Date(1_700_200_000_000L), 0, 0, false, null, null));
    return new LocalNovoPen(id, serial, 100000, "01.08.01", new Date(1_699_996_400_000L),
        new LocalDoseLog(doses, 2, new Date(1_700_200_000_000L), doses), null,
        new LocalNovoPenExtensions(null, null, null, null, null, null, null, null),
        Collections.emptyList());
  }

  /** A tag carrying that pen (none when null), dispatched to the reader-mode callback. */
  void tap(long tagId, NovoPen pen) {
    // Builds an 8-byte big-endian id from tagId. The same bytes key putPen and the mock tag, so
    // the reader finds this pen; a null pen means the tag carries none.
    byte[] id = ByteBuffer.allocate(8).putLong(tagId).array();
    ManagerFactory.putPen(id, pen);
    nfc.dispatchTagDiscovered(Tag.createMockTag(id, new int[0], new Bundle[0], 0L));
    idle();
  }

  File storeFile() {
    return new File(app.getDir("local-devices", Context.MODE_PRIVATE), "device-list");
  }

  /** The store's file, read afresh. */
  List<LocalNovoPen> stored() throws Exception {
    try (FileReader r = new FileReader(storeFile())) {
      // Parses the whole file as a JSON array of LocalNovoPen.
      return Arrays.asList(JSONHelper.INSTANCE.getGson().fromJson(r, LocalNovoPen[].class));
    }
  }

  /** Dart sends a list as an ArrayList. */
  static ArrayList<Object> sids(String sid) {
    return new ArrayList<>(Collections.singletonList(map("SID", sid)));
  }

  JSONObject last(String method) throws Exception {
    List<Object> args = heard(method);
    // The method name is the assertion message, so a failure says which method Dart never heard.
    // Only the newest argument is parsed.
    assertFalse(method, args.isEmpty());
    return new JSONObject((String) args.get(args.size() - 1));
  }

  @Test
  public void bindingReadsAndStoresTheTagsPen() throws Exception {
    LocalNovoPen pen = pen(1401, "SN1401");
    assertEquals(true, call("getNovoPenDeviceInformation", null));
    assertTrue(nfc.isInReaderMode());
    tap(14, pen);

    JSONObject state = last("novoPenSynchronizationStateUpdate");
    assertEquals(SynchronizationState.State.COMPLETED.ordinal(), state.getInt("state"));
    assertEquals(2, state.getInt("daysTransferred"));
    assertEquals(0, state.getInt("daysNotTransferred"));
    JSONObject json = last("novoPenManagerWithNovoPenManager:discoveredUnregistered:");
    assertEquals(1401, json.getLong("systemId"));
    assertEquals("SN1401", json.getString("serialNumber"));
    // Times are reported in seconds: 1_700_200_000_000 ms becomes 1_700_200_000.
    assertEquals(1_700_200_000L, json.getJSONObject("doseLog").getLong("lastDoseLogSynchronization"));
    JSONArray doses = json.getJSONObject("doseLog").getJSONArray("doses");
    assertEquals(1_700_000_000L, doses.getJSONObject(0).getLong("doseTime"));
    assertEquals(4.5, doses.getJSONObject(0).getDouble("units"), 0);
    // Units that cannot be read, NaN, are reported as -9.
    assertEquals(-9, doses.getJSONObject(1).getDouble("units"), 0);
    assertTrue(stored().contains(pen));
  }

  /** The pen scan's errors; the SDK's error also reaches App Center Analytics through AppMonitor. */
  @Test
  public void noPenOrNfcOffGivesScanErr() throws Exception {
    // Error level lets App Center's "Analytics needs to be started" error reach ShadowLog.
    AppCenter.setLogLevel(Log.ERROR);
    call("getNovoPenDeviceInformation", null);
    tap(15, null);
    JSONObject err = last("novoPenScanErr");
    assertEquals(SdkError.Code.NOT_A_NOVO_PEN.ordinal(), err.getInt("errCode"));
    assertEquals("The tag is not a NovoPen", err.getString("msg"));
    assertTrue(ShadowLog.getLogsForTag("AppCenter").stream()
        .anyMatch(l -> l.msg.startsWith("Analytics needs to be started")));

    // With NFC off, the scan reports errCode 1001 and still enters reader mode.
    nfc.setEnabled(false);
    call("getNovoPenDeviceInformation", null);
    assertEquals(1001, last("novoPenScanErr").getInt("errCode"));
    assertTrue(nfc.isInReaderMode());
  }

  @Test
  public void readModeReportsRegisteredPensDoses() throws Exception {
    LocalNovoPen pen = pen(1501, "SN1501");
    LocalStorage.INSTANCE.save(app, pen);
    assertEquals(true, call("startNfcScanWithScanWithSerialNumbers", sids("1501")));
    tap(16, pen);
    JSONObject json = last("novoPenManagerWithNovoPenManager:updatedDoselog:");
    assertEquals(1501, json.getLong("systemId"));
    assertEquals(2, json.getJSONObject("doseLog").getJSONArray("doses").length());

    heard.clear();
    // The SID list is matched against the pen's system id. 1501 matches, so the dose log is
    // reported; 9999 does not, so nothing is sent.
    call("startNfcScanWithScanWithSerialNumbers", sids("9999"));
    tap(16, pen);
    assertTrue(heard("novoPenManagerWithNovoPenManager:updatedDoselog:").isEmpty());
  }

  @Test
  public void stopNfcScanLeavesReaderMode() {
    call("getNovoPenDeviceInformation", null);
    assertEquals(true, call("stopNfcScan", null));
    assertFalse(nfc.isInReaderMode());
  }

  /** As after a restart: the file holds pens that the store has not read yet. */
  @Test
  public void deleteRegisteredNovoPenRemovesItFromTheStoredFile() throws Exception {
    try (FileWriter w = new FileWriter(storeFile())) {
      JSONHelper.INSTANCE.getGson().toJson(Arrays.asList(pen(1701, "SN1701"), pen(1702, "SN1702")), w);
    }
    // Deleting 1701 must leave 1702 in the file, even though the store had not loaded the file
    // before this call.
    assertEquals(true, call("deleteRegisteredNovoPen", "1701"));
    Set<Long> ids = new HashSet<>();
    for (LocalNovoPen p : stored()) ids.add(p.getSystemId());
    assertFalse(ids.contains(1701L));
    assertTrue(ids.contains(1702L));
  }

  @Test
  public void storeKeepsOneEntryPerSystemId() throws Exception {
    LocalStorage.INSTANCE.save(app, pen(1801, "old"));
    // Saving the same system id again replaces the entry, so only the "new" pen remains for 1801.
    LocalStorage.INSTANCE.save(app, pen(1801, "new"));
    List<LocalNovoPen> same = new ArrayList<>();
    for (LocalNovoPen p : stored()) if (p.getSystemId() == 1801) same.add(p);
    assertEquals(Collections.singletonList(pen(1801, "new")), same);
  }
}
