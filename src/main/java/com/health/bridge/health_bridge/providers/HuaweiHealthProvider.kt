/*
 * Wraps Huawei Health Kit for the plugin. It gets a consents controller once, at construction,
 * maps plugin data-type names plus read or write to Health Kit scope URLs, and turns exceptions
 * into maps for the Flutter side. The fallback permission check asks the settings controller
 * whether the app is authorized at all and gives every requested type that same answer.
 */
package com.health.bridge.health_bridge.providers

import android.content.Context
import android.util.Log

import com.huawei.hms.common.ApiException
import com.huawei.hms.hihealth.ConsentsController
import com.huawei.hms.hihealth.HuaweiHiHealth

import kotlin.coroutines.suspendCoroutine

/**
 * File-private tag shared by this file's log calls.
 */
private const val TAG = "HuaweiHealthProvider"

/**
 * 华为运动健康 (HMS Health Kit) 数据提供者
 */
class HuaweiHealthProvider(val context: Context) {

    // Null when HMS Core gives no controller; checkPermissions then answers through the fallback
    // and revokeAuthorizations answers false.
    val consentsController: ConsentsController? = try {
        HuaweiHiHealth.getConsentsController(context)
    } catch (e: Exception) {
        Log.e(TAG, "ConsentsController 不可用: ${e.message}")
        null
    }

    /**
     * 数据类型 + 操作类型 ("read"/"write") 对应的 Health Kit Scope URL；无法映射时为 null
     */
    fun mapDataTypeToScope(dataType: String, operation: String): String? {
        // The operation must be exactly lowercase; ("heart_rate", "read") gives a URL ending in
        // heartrate.read, while ("steps", "READ") gives null.
        if (operation != "read" && operation != "write") return null
        val scopeName = SCOPE_NAMES[dataType] ?: return null
        return "https://www.huawei.com/healthkit/$scopeName.$operation"
    }

    /**
     * 错误信息，"fullMessage" 为完整说明；ApiException 另有 "statusCode"
     */
    fun buildErrorInfo(e: Exception, operation: String): Map<String, Any> {
        // Mutable so the ApiException branch can add statusCode; a null message is stored as an
        // empty string but appears as "null" in fullMessage.
        val info = mutableMapOf<String, Any>(
            "operation" to operation,
            "errorType" to e.javaClass.simpleName,
            "message" to (e.message ?: "")
        )
        var fullMessage = "$operation 失败: ${e.javaClass.simpleName}: ${e.message}"
        if (e is ApiException) {
            info["statusCode"] = e.statusCode
            fullMessage += " (statusCode: ${e.statusCode})"
        }
        info["fullMessage"] = fullMessage
        return info
    }

    /**
     * 备用权限检查：应用是否获得华为运动健康的授权，所有数据类型同一结果
     */
    internal suspend fun checkPermissionsFallback(dataTypes: List<String>): Map<String, Any> {
        // Suspends the caller until one of the two listeners, each given this continuation,
        // resumes it.
        val isAuthorized = suspendCoroutine<Boolean> { continuation ->
            HuaweiHiHealth.getSettingController(context).healthAppAuthorization
                .addOnSuccessListener(HealthAuthorizationSuccessListener(continuation))
                .addOnFailureListener(HealthAuthorizationFailureListener(continuation))
        }
        val status = if (isAuthorized) "granted" else "denied"
        Log.d(TAG, "[PERMISSION] 备用方法结果: $status")
        // E.g. ["steps", "weight"] with no authorization gives {steps=denied, weight=denied};
        // duplicate types collapse into one key.
        return dataTypes.associateWith { status }
    }

    /**
     * Private, so the scope table is reachable only through mapDataTypeToScope; "weight" maps to
     * the combined height-weight scope.
     */
    private companion object {
        // 插件支持的数据类型 -> Health Kit Scope 名称
        val SCOPE_NAMES = mapOf(
            "steps" to "step",
            "glucose" to "bloodglucose",
            "blood_pressure" to "bloodpressure",
            "heart_rate" to "heartrate",
            "weight" to "heightweight"
        )
    }
}
