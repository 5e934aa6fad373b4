// Stand-in for HMS Health Kit's com.huawei.hms.hihealth.HuaweiHiHealth (HMS is not served). There is
// no user or Health app here: what the user granted is the stand-in state below, which starts empty
// and which only a test sets.
package com.huawei.hms.hihealth;

import android.content.Context;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class HuaweiHiHealth {
  /** Scope URLs the user has granted this app; ConsentsController reads and cancels them. */
  public static final Set<String> grantedScopes = ConcurrentHashMap.newKeySet();
  /** Whether the Health app has authorized this app (SettingController.getHealthAppAuthorization). */
  public static volatile boolean healthAppAuthorized;
  /** When set, the consents controller's tasks fail with it. */
  public static volatile Exception consentsFailure;
  /** False plays an HMS Core that gives no consents controller: getConsentsController throws. */
  public static volatile boolean consentsAvailable = true;

  private HuaweiHiHealth() {
  }

  public static ConsentsController getConsentsController(Context context) {
    if (!consentsAvailable) {
      throw new IllegalStateException("HMS Core gives no ConsentsController");
    }
    return new ConsentsController();
  }

  public static SettingController getSettingController(Context context) {
    return new SettingController();
  }
}
