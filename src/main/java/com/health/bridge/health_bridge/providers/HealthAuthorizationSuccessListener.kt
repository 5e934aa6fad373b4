/*
 * Completes a suspended authorization check when its task succeeds. It logs the reported status
 * and then resumes the waiting coroutine.
 */
package com.health.bridge.health_bridge.providers

import android.util.Log

import com.huawei.hmf.tasks.OnSuccessListener

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * 健康权限授权成功回调
 */
internal class HealthAuthorizationSuccessListener(
    private val continuation: Continuation<Boolean>
) : OnSuccessListener<Boolean> {
    override fun onSuccess(isAuthorized: Boolean?) {
        Log.d("HuaweiHealthProvider", "   Authorization status: $isAuthorized")
        // A null status from the task is treated as not authorized.
        continuation.resume(isAuthorized == true)
    }
}
