/*
 * Base class for the "native_implementation" tests. Before each test it builds and starts
 * MainActivity, then replaces Dart's side of the channel with a handler that records every
 * incoming MethodCall in heard. call plays Dart calling the platform: it drains the main looper
 * once and returns the reply, or NO_REPLY if none arrived by then, and any error reply fails the
 * test. heard(method) filters the recorded calls by method name and keeps their arrival order.
 */
package com.mirelor.mini.native_implementation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import com.allelia.care.novo_care_app.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts MainActivity and plays Dart on the plugin's channel. */
abstract class ChannelTestBase {
  static final String NO_REPLY = "no reply";
  final Application app = RuntimeEnvironment.getApplication();
  final List<MethodCall> heard = new ArrayList<>();
  MainActivity activity;

  @Before
  public void startApp() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The handler records each call but never replies to it.
    dart().setDartHandler("native_implementation", (call, r) -> heard.add(call));
  }

  DartExecutor dart() {
    return activity.getFlutterEngine().getDartExecutor();
  }

  Object call(String method, Object args) {
    // Starts with NO_REPLY so a missing reply can be told apart from a success that carries null.
    Object[] reply = {NO_REPLY};
    dart().callPlatform("native_implementation", method, args, new MethodChannel.Result() {
      @Override public void success(Object o) { reply[0] = o; }
      // An error reply throws AssertionError with the error's message, which fails the running
      // test.
      @Override public void error(String c, String m, Object d) { throw new AssertionError(m); }
      @Override public void notImplemented() { reply[0] = "notImplemented"; }
    });
    // Runs a single idle pass. A reply posted later than that is missed, and call returns
    // NO_REPLY.
    idle();
    return reply[0];
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** What Dart heard under that method, in order. */
  List<Object> heard(String method) {
    List<Object> args = new ArrayList<>();
    for (MethodCall c : heard) {
      if (c.method.equals(method)) args.add(c.arguments);
    }
    return args;
  }

  static Map<String, Object> map(Object... kv) {
    Map<String, Object> m = new HashMap<>();
    // Reads the arguments in key/value pairs. A later duplicate key overwrites an earlier one, an
    // odd count throws ArrayIndexOutOfBoundsException, and a key that is not a String throws
    // ClassCastException.
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }
}
