package com.cyletra.cape_sdk.models.extras

import com.cyletra.cape_sdk.models.analysis.VoiceMetrics
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Extra data for an analysis event.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class AnalysisEventExtra(
    val reason: AnalysisEventReason?,
    val wlanCode: AnalysisEventCode?,
    val isWifiConnected: Boolean? = false,
    val metrics: VoiceMetrics?,
    val raw: String?
)
