/*
 * Completes a suspended read request with the task's ReadReply. It logs the data type and how many
 * sample sets arrived.
 */
package com.health.bridge.health_bridge.providers

import android.util.Log

import com.huawei.hmf.tasks.OnSuccessListener
import com.huawei.hms.hihealth.result.ReadReply

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * 读取请求成功回调
 */
internal class ReadRequestSuccessListener(
    private val dataType: String,
    private val continuation: Continuation<ReadReply>
) : OnSuccessListener<ReadReply> {
    override fun onSuccess(reply: ReadReply) {
        Log.d("HuaweiHealthProvider", "✅ 读取成功: $dataType, sampleSets: ${reply.sampleSets.size}")
        // The reply is passed through unchanged, and interpreting the sample sets is left to the
        // resumed caller.
        continuation.resume(reply)
    }
}
