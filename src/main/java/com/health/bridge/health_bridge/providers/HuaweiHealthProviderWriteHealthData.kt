/*
 * Adds a write entry point to the provider that only logs a warning and always returns false on
 * the IO dispatcher.
 */
package com.health.bridge.health_bridge.providers

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "HuaweiHealthProvider"

/**
 * 写入健康数据权限（开发中）
 */
suspend fun HuaweiHealthProvider.writeHealthData(): Boolean = withContext(Dispatchers.IO) {
    Log.w(TAG, "⚠️ Huawei Health Kit 写入权限功能开发中...")
    false
}
