/*
 * Bridges a Flutter method channel to HuaweiHealthProvider. onAttachedToEngine creates the
 * provider and the channel. onMethodCall checks arguments and runs each provider call in a
 * coroutine on the IO dispatcher, and replyInBackground posts the value or error back to the main
 * thread. The coroutine scope is cancelled on detach, and unknown method names are answered with
 * notImplemented.
 */
package com.health.bridge.health_bridge

import android.os.Handler
import android.os.Looper

import com.health.bridge.health_bridge.providers.HuaweiHealthProvider
import com.health.bridge.health_bridge.providers.checkPermissions
import com.health.bridge.health_bridge.providers.revokeAuthorizations
import com.health.bridge.health_bridge.providers.writeHealthData

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 健康数据插件：通道 "health_bridge"，由 HuaweiHealthProvider 提供数据
 */
class HealthBridgePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * lateinit: set in onAttachedToEngine, so onMethodCall and onDetachedFromEngine must not run
     * before attachment.
     */
    private lateinit var channel: MethodChannel
    private lateinit var provider: HuaweiHealthProvider
    /**
     * SupervisorJob keeps one failed call from cancelling the others; once cancelled on detach,
     * the scope starts no new work, so an instance serves one attachment.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        provider = HuaweiHealthProvider(binding.applicationContext)
        channel = MethodChannel(binding.binaryMessenger, "health_bridge")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        scope.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "checkPermissions" -> {
                // Missing arguments get an INVALID_ARGUMENTS reply at once on the calling thread,
                // before any background work starts.
                val dataTypes = call.argument<List<String>>("dataTypes")
                val operation = call.argument<String>("operation")
                if (dataTypes == null || operation == null) {
                    result.error("INVALID_ARGUMENTS", "dataTypes and operation are required", null)
                    return
                }
                replyInBackground(result) { provider.checkPermissions(dataTypes, operation) }
            }
            "revokeAuthorizations" -> {
                val dataTypes = call.argument<List<String>>("dataTypes")
                val operations = call.argument<List<String>>("operations")
                if (dataTypes == null || operations == null) {
                    result.error("INVALID_ARGUMENTS", "dataTypes and operations are required", null)
                    return
                }
                replyInBackground(result) { provider.revokeAuthorizations(dataTypes, operations) }
            }
            "writeHealthData" -> replyInBackground(result) { provider.writeHealthData() }
            else -> result.notImplemented()
        }
    }

    // The provider's work runs off the main thread; Flutter takes the reply on the main thread.
    private fun replyInBackground(result: MethodChannel.Result, work: suspend () -> Any) {
        scope.launch {
            try {
                val value = work()
                // The value is sent as is, so it must be a type Flutter's standard codec can
                // encode, such as a Map, List, String or Boolean.
                mainHandler.post { result.success(value) }
            } catch (e: Exception) {
                mainHandler.post { result.error("error", e.message, null) }
            }
        }
    }
}
