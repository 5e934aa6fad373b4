package com.health.bridge.health_bridge.providers

/**
 * Encapsulates the result of a health data query including metadata about the data source
 */
data class HealthDataResult(
    val data: List<Map<String, Any>>,
    val dataSource: String,
    val metadata: Map<String, Any> = emptyMap()
)
