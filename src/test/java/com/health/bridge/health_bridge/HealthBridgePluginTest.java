/*
 * Drives the "health_bridge" method channel of a newly built MainActivity under Robolectric, the
 * way Dart would, and checks each reply against state held in static fields of HuaweiHiHealth.
 * Before each test, resetHms puts that shared static state back to its defaults, so scopes or
 * flags set by one test cannot leak into the next. The call helper builds a new activity for every
 * call, sends one platform message, and then polls the main looper until a reply arrives.
 */
package com.health.bridge.health_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.allelia.care.novo_care_app.MainActivity;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.hihealth.HuaweiHiHealth;
import io.flutter.plugin.common.MethodChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthBridgePluginTest {
  private static final String STEP_READ = "https://www.huawei.com/healthkit/step.read";
  private static final String STEP_WRITE = "https://www.huawei.com/healthkit/step.write";

  @Before
  public void resetHms() {
    // These fields are static, so they live across tests in the same JVM. Clearing them here keeps
    // each test independent of the ones run before it.
    HuaweiHiHealth.grantedScopes.clear();
    HuaweiHiHealth.healthAppAuthorized = false;
    HuaweiHiHealth.consentsFailure = null;
    HuaweiHiHealth.consentsAvailable = true;
  }

  /** Dart's call on "health_bridge" through MainActivity's engine; waits for the main-thread reply. */
  private static Object call(String method, Map<String, Object> args) throws InterruptedException {
    // A one-slot array lets the anonymous Result store the reply, and null there means no reply
    // yet. A success that carries null therefore keeps the loop polling until its limit, and call
    // then returns null.
    Object[] reply = new Object[1];
    Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor()
        .callPlatform("health_bridge", method, args, new MethodChannel.Result() {
          @Override public void success(Object result) { reply[0] = result; }
          // An error reply becomes the string "error " plus its code, so a test can compare it
          // with assertEquals like any other reply.
          @Override public void error(String code, String msg, Object details) { reply[0] = "error " + code; }
          @Override public void notImplemented() { reply[0] = "notImplemented"; }
        });
    // Polls at most 500 times, 10 ms apart, which is about 5 s in all. Each round idles the main
    // looper so that a reply posted back to the main thread gets delivered; if nothing comes, the
    // loop ends and null is returned.
    for (int i = 0; i < 500 && reply[0] == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return reply[0];
  }

  private static Map<String, Object> args(String key1, Object v1, String key2, Object v2) {
    Map<String, Object> args = new HashMap<>();
    args.put(key1, v1);
    args.put(key2, v2);
    return args;
  }

  /**
   * "unknown" is a type with no scope of its own, and the tests below expect it to follow the same
   * rules as the mapped types.
   */
  private static final List<String> TYPES = Arrays.asList("steps", "glucose", "unknown");

  @Test
  public void checkPermissionsAnswersGrantedOnlyForGrantedScopes() throws Exception {
    HuaweiHiHealth.grantedScopes.add(STEP_READ);
    // Only the step read scope is granted, so only steps comes back as granted for a read check.
    assertEquals("{steps=granted, glucose=denied, unknown=denied}",
        call("checkPermissions", args("dataTypes", TYPES, "operation", "read")).toString());
  }

  @Test
  public void checkPermissionsFallsBackWhenConsentsFailOrAreMissing() throws Exception {
    HuaweiHiHealth.healthAppAuthorized = true;
    // When the consents query fails, every type, unknown included, is answered from
    // healthAppAuthorized, which is true here.
    HuaweiHiHealth.consentsFailure = new ApiException(50005, "no HMS Core");
    Map<String, Object> read = args("dataTypes", TYPES, "operation", "read");
    assertEquals("{steps=granted, glucose=granted, unknown=granted}", call("checkPermissions", read).toString());

    HuaweiHiHealth.consentsFailure = null;
    // The same fallback applies when consents are unavailable. Turning healthAppAuthorized off
    // then flips every answer to denied.
    HuaweiHiHealth.consentsAvailable = false;
    assertEquals("{steps=granted, glucose=granted, unknown=granted}", call("checkPermissions", read).toString());
    HuaweiHiHealth.healthAppAuthorized = false;
    assertEquals("{steps=denied, glucose=denied, unknown=denied}", call("checkPermissions", read).toString());
  }

  @Test
  public void revokeAuthorizationsRemovesMappedScopes() throws Exception {
    // "other" is not the scope of any listed type, so it must survive the revoke. Revoking the
    // mapped scopes answers true, while a revoke that finds nothing to map, with only unknown,
    // answers false.
    HuaweiHiHealth.grantedScopes.addAll(Arrays.asList(STEP_READ, STEP_WRITE, "other"));
    assertEquals(true, call("revokeAuthorizations",
        args("dataTypes", TYPES, "operations", Arrays.asList("read", "write"))));
    assertEquals("[other]", HuaweiHiHealth.grantedScopes.toString());
    assertEquals(false, call("revokeAuthorizations",
        args("dataTypes", Arrays.asList("unknown"), "operations", Arrays.asList("read"))));
  }

  @Test
  public void writeHealthDataAnswersFalse() throws Exception {
    // With null arguments the call still gets a plain false reply.
    assertEquals(false, call("writeHealthData", null));
  }
}
