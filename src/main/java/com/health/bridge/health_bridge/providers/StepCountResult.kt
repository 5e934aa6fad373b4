package com.health.bridge.health_bridge.providers

/**
 * 步数结果数据类
 */
data class StepCountResult(
    val totalSteps: Int,
    val data: List<StepData>,
    val isRealData: Boolean = true,  // true: 真实数据, false: 模拟数据
    val dataSource: String,          // 数据来源说明
    val metadata: Map<String, Any> = emptyMap()  // 额外的元数据信息
)
