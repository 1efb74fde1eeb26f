package com.cyletra.cape_sdk.models.analysis

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Averaged voice quality metrics
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class VoiceMetrics(
    val avgRssi: Double?,
    val avgSnr: Double?,
    val avgTxRate: Double?,
    val avgRxRate: Double?,
    val avgVoipMos: Double?,
    val avgWifiQuality: Double?,
    val avgLatency: Double?,
    val avgJitter: Double?
)
