/*
 * Drives the app's host side in a Robolectric test as if the Dart side were calling it. It reads
 * the call file and starts MainActivity through setup, so its engine and plugins are configured.
 * For each call line it installs a printing handler on that channel, turns the JSON arguments into
 * plain Maps, Lists and scalars via toJava, and sends the call through the engine's DartExecutor.
 * It then pumps the main looper until a reply arrives or the wait runs out, so calls run one at a
 * time in file order and each result prints after its request.
 */
package com.allelia.care.novo_care_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Flutter host's part, run under Robolectric: starts the app from its manifest, then plays the
 * Dart side. Each line of the file named by -Dcalls is "channel method json-arguments".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void run() throws Exception {
    // Defaults to examples/calls.txt, relative to the working directory, when no calls property is
    // given.
    String file = System.getProperty("calls", "examples/calls.txt");
    System.out.println("start: " + RuntimeEnvironment.getApplication().getClass().getName());
    // setup() drives the activity through create, start and resume, so configureFlutterEngine has
    // run and both plugins are attached before any call is sent.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("start: " + activity.getClass().getName() + " resumed");
    DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
    for (String line : Files.readAllLines(Paths.get(file))) {
      // Splitting into at most three parts keeps spaces inside the JSON text intact:
      // "health_bridge read {\"a\": 1}" gives the channel, the method and the whole JSON as the
      // third part.
      String[] parts = line.trim().split("\\s+", 3);
      // Blank lines give fewer than two parts and lines starting with # are comments; both are
      // skipped.
      if (parts.length < 2 || parts[0].startsWith("#")) {
        continue;
      }
      String channel = parts[0];
      // Anything the host code sends back on this channel is printed with a "<-" prefix.
      dart.setDartHandler(channel, (call, result) ->
          System.out.println("  <- " + channel + " " + call.method + " " + call.arguments));
      // Without a third part the method is called with null arguments.
      Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
      System.out.println("-> " + channel + " " + parts[1] + " " + arguments);
      // One-element array so the anonymous Result can store the reply from inside its callbacks.
      String[] reply = new String[1];
      dart.callPlatform(channel, parts[1], arguments, new MethodChannel.Result() {
        @Override public void success(Object value) { reply[0] = "success " + value; }
        @Override public void error(String code, String message, Object details) {
          reply[0] = "error " + code + ": " + message;
        }
        @Override public void notImplemented() { reply[0] = "not implemented"; }
      });
      // Waits up to 100 rounds of 20 ms, about two seconds, idling the main looper so replies
      // posted to it get delivered; the loop ends as soon as reply[0] is set.
      for (int i = 0; i < 100 && reply[0] == null; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      // One more idle after the loop runs anything still queued on the main looper before the
      // result is printed.
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("   " + (reply[0] == null ? "(no reply)" : reply[0]));
    }
  }

  /**
   * Recursively turns org.json values into standard collections: JSONObject becomes a HashMap,
   * JSONArray an ArrayList, and JSONObject.NULL becomes null. Strings, numbers and booleans pass
   * through as they are.
   */
  private static Object toJava(Object json) throws Exception {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toJava(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(toJava(((JSONArray) json).get(i)));
      }
      return list;
    }
    return json == JSONObject.NULL ? null : json;
  }
}
