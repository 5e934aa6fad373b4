// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor, the engine's messenger.
// It plays the Dart side: callPlatform sends Dart's calls to the channel's platform handler, and
// each call a plugin makes to Dart goes, synchronously on the caller's thread, to the Dart handler
// set for that channel.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
  private static final MethodChannel.Result NO_REPLY = new MethodChannel.Result() {
    @Override public void success(Object result) {}
    @Override public void error(String errorCode, String errorMessage, Object errorDetails) {}
    @Override public void notImplemented() {}
  };

  private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new ConcurrentHashMap<>();
  private final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new ConcurrentHashMap<>();

  @Override
  public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      platformHandlers.remove(channel);
    } else {
      platformHandlers.put(channel, handler);
    }
  }

  @Override
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.Result reply = result == null ? NO_REPLY : result;
    MethodChannel.MethodCallHandler dart = dartHandlers.get(channel);
    if (dart == null) {
      reply.notImplemented();
    } else {
      dart.onMethodCall(call, reply);
    }
  }

  /** The Dart side's listener on a channel: hears every call the plugin makes there. */
  public void setDartHandler(String channel, MethodChannel.MethodCallHandler dart) {
    dartHandlers.put(channel, dart);
  }

  /** Dart calls the plugin on a channel. */
  public void callPlatform(String channel, String method, Object arguments, MethodChannel.Result reply) {
    MethodChannel.MethodCallHandler handler = platformHandlers.get(channel);
    if (handler == null) {
      reply.notImplemented();
      return;
    }
    try {
      handler.onMethodCall(new MethodCall(method, arguments), reply);
    } catch (RuntimeException e) {
      reply.error("error", e.getMessage(), null);
    }
  }
}
