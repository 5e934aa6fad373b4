/*
 * Tests NovopenGenerator and the SDK's error classes. The generator must give the asked number of
 * pens with distinct system ids, each with the asked number of doses spaced one day apart, and
 * must refuse a pen count that is too large. SdkError's extended message walks the cause chain,
 * and errors compare equal by their code alone. A ConnectionError built without a synchronization
 * state reports -1 for both of its day counts.
 */
package com.pelbera.digitalhealth.novopen.sdk;

import static org.junit.Assert.*;

import com.mirelor.mini.native_implementation.np6.storage.LocalNovoPen;
import com.mirelor.mini.native_implementation.np6.storage.NovopenGenerator;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/** NovopenGenerator and the SDK's error rules. */
public class NovoPenSdkTest {

  @Test
  public void generatorGivesPensOfDailyDoses() {
    // Three pens, each with four doses.
    List<NovoPen> pens = NovopenGenerator.INSTANCE.generate(3, 4);
    Set<Long> ids = new HashSet<>();
    for (NovoPen pen : pens) {
      ids.add(pen.getSystemId());
      List<? extends Dose> doses = new LocalNovoPen(pen).getDoseLog().getDoses();
      assertEquals(4, doses.size());
      // 86,400,000 ms is 24 × 60 × 60 × 1000, so the last two doses are exactly one day apart.
      assertEquals(86_400_000L, doses.get(3).getDoseTime().getTime() - doses.get(2).getDoseTime().getTime());
    }
    // Three ids in the set means no two pens share a system id.
    assertEquals(3, ids.size());
    // A count of 11 pens is refused while 3 is accepted.
    assertThrows(IllegalArgumentException.class, () -> NovopenGenerator.INSTANCE.generate(11, 1));
  }

  @Test
  public void extendedMessageFollowsTheCauseChain() {
    SdkError error = ManagerError.unknown("outer",
        new StorageError("inner", new IOException("disk full"), StorageError.StorageErrorCode.SAVING_NOVO_PEN_FAILED));
    // Each SdkError adds a line with its code and message, then "Caused by"; a cause that is not
    // an SdkError is written as its simple class name and message.
    assertEquals("Code: UNKNOWN, message: outer\nCaused by\n"
        + "Code: SAVING_NOVO_PEN_FAILED, message: inner\nCaused by\nIOException: disk full", error.getExtendedMessage());
  }

  @Test
  public void errorsAreEqualByCode() {
    ConnectionError lost = new ConnectionError("a", ConnectionError.ConnectionErrorCode.TAG_LOST, null, 1, 2);
    ConnectionError lostToo = new ConnectionError("b", ConnectionError.ConnectionErrorCode.TAG_LOST, null, 9, 9);
    // Message and day counts differ, yet equals and hashCode follow the code alone.
    assertEquals(lost, lostToo);
    assertEquals(lost.hashCode(), lostToo.hashCode());
    assertNotEquals(lost, new ConnectionError("a", ConnectionError.ConnectionErrorCode.DOSE_LOG_NOT_AVAILABLE, null, 1, 2));
  }

  @Test
  public void connectionErrorWithoutStateHasUnknownDayCounts() {
    ConnectionError error = new ConnectionError("lost", ConnectionError.ConnectionErrorCode.TAG_LOST, null, 5, 2);
    // Without a synchronization state, the passed 5 and 2 are not kept; both counts read -1.
    assertEquals(-1, error.daysTransferred);
    assertEquals(-1, error.daysNotTransferred);
    assertNull(error.synchronizationState);
  }
}
