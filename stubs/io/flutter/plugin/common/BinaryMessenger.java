// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: here it carries method calls
// between a channel's platform handler and the Dart side (played by DartExecutor), not bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** Sets (or with null removes) the platform handler that Dart's calls on this channel reach. */
  void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

  /** A platform call to Dart on this channel; result may be null. */
  void send(String channel, MethodCall call, MethodChannel.Result result);
}
