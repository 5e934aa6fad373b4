/*
 * Revokes the provider's consent for every pairing of the given data types and operations, and
 * reports success as a Boolean. The work runs on the IO dispatcher. It reads the app ID from
 * manifest meta-data, turns each pair into a scope string through mapDataTypeToScope, and passes
 * the list to consentsController.cancelAuthorization. suspendCoroutine turns that call's success
 * and failure listeners into a single result. It returns true only when the success listener
 * fires; a null controller, no mappable scopes, the failure listener or a thrown exception all
 * give false.
 */
package com.health.bridge.health_bridge.providers

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private const val TAG = "HuaweiHealthProvider"

/**
 * 取消授权 - 取消指定数据类型和操作类型的授权
 */
suspend fun HuaweiHealthProvider.revokeAuthorizations(dataTypes: List<String>, operations: List<String>): Boolean =
    withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "[PERMISSION] ========== 取消部分授权 START ==========")
            Log.d(TAG, "[PERMISSION] 数据类型: $dataTypes")
            Log.d(TAG, "[PERMISSION] 操作类型: $operations")

            // Checked first, so a missing controller returns false before the manifest is read.
            if (consentsController == null) {
                Log.e(TAG, "[PERMISSION] ❌ ConsentsController is null!")
                return@withContext false
            }

            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                android.content.pm.PackageManager.GET_META_DATA
            )
            // A leading "appid=" prefix is stripped, so "appid=123" becomes "123"; a missing
            // bundle or key falls back to an empty string.
            val appId = appInfo.metaData?.getString("com.huawei.hms.client.appid")?.removePrefix("appid=") ?: ""
            Log.d(TAG, "[PERMISSION] App ID: $appId")

            Log.d(TAG, "[PERMISSION] >>> 步骤1: 构建要取消的 Scope 列表")
            val scopeList = mutableListOf<String>()
            // Every type is paired with every operation, so 2 types and 3 operations give up to 6
            // scopes; unmapped pairs are skipped and duplicates are kept.
            for (dataType in dataTypes) {
                for (operation in operations) {
                    val scope = mapDataTypeToScope(dataType, operation)
                    if (scope != null) {
                        scopeList.add(scope)
                        Log.d(TAG, "[PERMISSION]    添加 Scope: $scope ($dataType - $operation)")
                    } else {
                        Log.w(TAG, "[PERMISSION]    ⚠️ 无法映射 Scope: $dataType ($operation)")
                    }
                }
            }
            // This also covers an empty dataTypes or operations list, because no pairs are
            // produced.
            if (scopeList.isEmpty()) {
                Log.w(TAG, "[PERMISSION] ⚠️ 没有有效的 Scope 需要取消")
                return@withContext false
            }

            Log.d(TAG, "[PERMISSION] 共 ${scopeList.size} 个 Scope 需要取消:")
            for (i in scopeList.indices) {
                Log.d(TAG, "[PERMISSION]    [$i] ${scopeList[i]}")
            }

            Log.d(TAG, "[PERMISSION] >>> 步骤2: 调用 ConsentsController.cancelAuthorization(appId, scopes)...")
            // The coroutine resumes from whichever listener fires.
            val result = suspendCoroutine<Boolean> { continuation ->
                consentsController?.cancelAuthorization(appId, scopeList)
                    ?.addOnSuccessListener {
                        Log.d(TAG, "[PERMISSION] ✅ 成功取消 ${scopeList.size} 个 Scope")
                        continuation.resume(true)
                    }
                    ?.addOnFailureListener { e ->
                        Log.e(TAG, "[PERMISSION] ❌ 取消授权失败: ${e.message}")
                        continuation.resume(false)
                    }
            }
            Log.d(TAG, "[PERMISSION] ========== 取消部分授权 END (结果: $result) ==========")
            result
        } catch (e: Exception) {
            // Any exception, such as a failing getApplicationInfo, ends in false; only the
            // "fullMessage" entry of the error map is logged.
            val errorInfo = buildErrorInfo(e, "取消部分授权")
            Log.e(TAG, "[PERMISSION] ========== ❌ 取消部分授权异常 ==========")
            Log.e(TAG, "[PERMISSION] 完整错误信息: ${errorInfo["fullMessage"]}")
            false
        }
    }
