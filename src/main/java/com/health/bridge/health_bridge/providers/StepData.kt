package com.health.bridge.health_bridge.providers

/**
 * 步数数据类：一个时间段内的步数
 */
data class StepData(
    val steps: Int,
    val startTime: Long,  // 毫秒时间戳
    val endTime: Long     // 毫秒时间戳
)
