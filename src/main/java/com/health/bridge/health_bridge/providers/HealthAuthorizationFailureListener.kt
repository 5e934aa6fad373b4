/*
 * Turns a failed authorization-check task into a coroutine result. It logs the error and then
 * resumes the waiting caller.
 */
package com.health.bridge.health_bridge.providers

import android.util.Log

import com.huawei.hmf.tasks.OnFailureListener

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * 健康权限授权失败回调
 */
internal class HealthAuthorizationFailureListener(
    private val continuation: Continuation<Boolean>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.e("HuaweiHealthProvider", "   Failed to check authorization: ${e.message}")
        // A failure counts as not authorized, so the waiting caller never sees the exception.
        continuation.resume(false)
    }
}
