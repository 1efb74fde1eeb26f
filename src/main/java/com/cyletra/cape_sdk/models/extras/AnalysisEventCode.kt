package com.cyletra.cape_sdk.models.extras

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * A WLAN code of an analysis event with its description from codes.json.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class AnalysisEventCode(
    val wlanCode: Int?,
    val description: String?
)
