/*
 * Checks that starting the app's main activity attaches two Flutter plugins, by sending one method
 * call to each plugin's channel through the engine's Dart executor. Both replies are collected in
 * the order they arrive, so the single assertion checks that each plugin answered, that it
 * answered synchronously, and with what.
 */
package com.allelia.care.novo_care_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Build;
import com.mirelor.mini.native_implementation.NativeImplementationPlugin;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void mainActivityAttachesBothPlugins() {
    // setup drives the activity through create, start and resume, which is where the plugins are
    // expected to be attached.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The plugin must have been handed this very activity instance, not merely some activity.
    assertSame(activity, NativeImplementationPlugin.getCurrentActivity());
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    List<String> replies = new ArrayList<>();
    // Records a success as its string value and an error as its code only, so the list can be
    // compared with plain strings.
    MethodChannel.Result reply = new MethodChannel.Result() {
      @Override public void success(Object result) { replies.add(String.valueOf(result)); }
      @Override public void error(String code, String msg, Object details) { replies.add(code); }
      @Override public void notImplemented() { replies.add("notImplemented"); }
    };
    dart.callPlatform("native_implementation", "getPlatformVersion", null, reply);
    // Without its arguments the health plugin answers at once, with an error of its own.
    dart.callPlatform("health_bridge", "checkPermissions", null, reply);
    // Two entries in this order show that both calls were answered before this line, the first
    // with the platform version text.
    assertEquals(List.of("Android " + Build.VERSION.RELEASE, "INVALID_ARGUMENTS"), replies);
  }
}
