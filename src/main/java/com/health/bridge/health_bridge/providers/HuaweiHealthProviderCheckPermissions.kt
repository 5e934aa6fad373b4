/*
 * Reports, for each requested data type, whether the app holds the Huawei Health scope it needs,
 * returned as a map from type to "granted" or "denied". It reads the app id from manifest metadata
 * and suspends on ConsentsController.get until that task's success or failure listener resumes it.
 * It then compares the consented scope URLs with mapDataTypeToScope for each type. A null
 * controller, a null consent reply or an exception caught in the try block each route to
 * checkPermissionsFallback with the same data types.
 */
package com.health.bridge.health_bridge.providers

import android.content.pm.PackageManager
import android.util.Log

import com.huawei.hms.common.ApiException
import com.huawei.hms.hihealth.data.ScopeLangItem

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 检查权限
 */
internal suspend fun HuaweiHealthProvider.checkPermissions(
    dataTypes: List<String>,
    operation: String
): Map<String, Any> {
    Log.d("HuaweiHealthProvider", "[PERMISSION] ========== 开始检查权限 ==========")
    Log.d("HuaweiHealthProvider", "[PERMISSION] 数据类型: $dataTypes")
    Log.d("HuaweiHealthProvider", "[PERMISSION] 操作类型: $operation")

    return try {
        // This is checked before any query because the consent lookup below needs the controller,
        // and the fallback's result is returned as it is.
        if (consentsController == null) {
            Log.w("HuaweiHealthProvider", "[PERMISSION] ⚠️ ConsentsController 为空，使用备用方法")
            return checkPermissionsFallback(dataTypes)
        }

        // 步骤 1: 查询已授权的 Scope 列表
        Log.d("HuaweiHealthProvider", "[PERMISSION] >>> 步骤1: 查询已授权的 Scope 列表")

        val appInfo = context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA
        )
        // The metadata value may carry an "appid=" prefix that is stripped, so "appid=X" becomes
        // "X". A missing metadata bundle or key yields an empty id, which is still passed to get.
        val appId = appInfo.metaData?.getString("com.huawei.hms.client.appid")
        val appIdValue = appId?.removePrefix("appid=") ?: ""
        Log.d("HuaweiHealthProvider", "[PERMISSION] App ID: $appIdValue")
        Log.d("HuaweiHealthProvider", "[PERMISSION] 调用 ConsentsController.get(\"zh-cn\", \"$appIdValue\")...")

        // Suspends until one of the two listeners resumes it. A failed query resumes with null
        // instead of throwing, so a failure and a null reply both take the fallback branch below.
        val consentsData = suspendCoroutine<ScopeLangItem?> { continuation ->
            consentsController?.get("zh-cn", appIdValue)
                ?.addOnSuccessListener { consentsData: ScopeLangItem? ->
                    Log.d("HuaweiHealthProvider", "[PERMISSION] ✅ ConsentsController.get() 成功")
                    Log.d("HuaweiHealthProvider", "[PERMISSION] ScopeLangItem: $consentsData")
                    Log.d("HuaweiHealthProvider", "[PERMISSION] url2Desc: ${consentsData?.url2Desc}")
                    continuation.resume(consentsData)
                }
                ?.addOnFailureListener { e: Exception ->
                    Log.e("HuaweiHealthProvider", "[PERMISSION] ❌ ConsentsController.get() 失败: ${e.message}", e)
                    // ApiException carries a status code, so it gets a separate log line.
                    if (e is ApiException) {
                        Log.e("HuaweiHealthProvider", "[PERMISSION] API异常状态码: ${e.statusCode}")
                    }
                    continuation.resume(null)
                }
        }

        if (consentsData != null) {
            // 步骤 2: 解析已授权的 Scope URLs
            Log.d("HuaweiHealthProvider", "[PERMISSION] >>> 步骤2: 解析已授权的 Scope URLs")

            // The granted scopes are the keys of url2Desc. A null map becomes an empty set, so
            // every type then reports denied.
            val grantedScopes = consentsData.url2Desc?.let { urlToDescMap ->
                Log.d("HuaweiHealthProvider", "[PERMISSION] url2Desc 不为空，提取 keys")
                urlToDescMap.keys
            } ?: run {
                Log.w("HuaweiHealthProvider", "[PERMISSION] ⚠️ url2Desc 为空!")
                emptySet()
            }

            Log.d("HuaweiHealthProvider", "[PERMISSION] 📋 已授权的 Scope 列表 (共${grantedScopes.size}个):")
            if (grantedScopes.isEmpty()) {
                Log.d("HuaweiHealthProvider", "[PERMISSION]    (无)")
            } else {
                grantedScopes.forEachIndexed { index, scope ->
                    Log.d("HuaweiHealthProvider", "[PERMISSION]    [$index] $scope")
                }
            }

            // 步骤 3: 检查每个数据类型的权限
            Log.d("HuaweiHealthProvider", "[PERMISSION] >>> 步骤3: 检查每个数据类型的权限状态")

            val results = mutableMapOf<String, String>()
            // Each requested type gets one entry, and a repeated type keeps only its last status.
            dataTypes.forEach { dataType ->
                val scope = mapDataTypeToScope(dataType, operation)
                Log.d("HuaweiHealthProvider", "[PERMISSION] 数据类型 '$dataType' 需要的 Scope: $scope")

                // A type with no scope mapping is reported as denied rather than left out. For
                // example, a type whose scope is among the keys is granted, while an unmapped type
                // is denied.
                val status = if (scope != null) {
                    val isGranted = grantedScopes.contains(scope)
                    Log.d("HuaweiHealthProvider", "[PERMISSION]    已授权列表是否包含此Scope: $isGranted")
                    if (isGranted) "granted" else "denied"
                } else {
                    Log.w("HuaweiHealthProvider", "[PERMISSION]    无法映射到 Scope!")
                    "denied"
                }
                results[dataType] = status
                Log.d("HuaweiHealthProvider", "[PERMISSION]    最终状态: $status")
            }

            Log.d("HuaweiHealthProvider", "[PERMISSION] ========== 权限检查完成 ==========")
            Log.d("HuaweiHealthProvider", "[PERMISSION] 结果: $results")
            results
        } else {
            Log.w("HuaweiHealthProvider", "[PERMISSION] ⚠️ ScopeLangItem 为空，使用备用方法")
            checkPermissionsFallback(dataTypes)
        }
    } catch (e: Exception) {
        // buildErrorInfo formats the exception, and only its fullMessage entry is logged before
        // falling back.
        val errorInfo = buildErrorInfo(e, "检查权限")
        Log.e("HuaweiHealthProvider", "[PERMISSION] ========== ❌ 权限检查异常 ==========")
        Log.e("HuaweiHealthProvider", "[PERMISSION] 完整错误信息: ${errorInfo["fullMessage"]}")
        checkPermissionsFallback(dataTypes)
    }
}
