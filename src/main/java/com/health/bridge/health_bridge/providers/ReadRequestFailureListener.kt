/*
 * Propagates a failed read task into the waiting coroutine. It logs the data type and error, then
 * resumes the coroutine with the exception.
 */
package com.health.bridge.health_bridge.providers

import android.util.Log

import com.huawei.hmf.tasks.OnFailureListener
import com.huawei.hms.hihealth.result.ReadReply

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * 读取请求失败回调
 */
internal class ReadRequestFailureListener(
    private val dataType: String,
    private val continuation: Continuation<ReadReply>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.e("HuaweiHealthProvider", "❌ 读取失败: $dataType: ${e.message}", e)
        // Unlike the authorization check, no default value is substituted here.
        continuation.resumeWithException(e)
    }
}
