/*
 * A reason code with related packet ids and a message, mapped to the same JSON names for Gson and
 * Jackson.
 */
package com.cyletra.cape_sdk.models.analysis

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

/**
 * Jackson leaves null fields out when writing.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class AnalysisReasonCode(
	@SerializedName("reasoncode")
	@JsonProperty("reasoncode")
	val reasonCode: Int?,
	@SerializedName("packetids")
	@JsonProperty("packetids")
	val packetIds: List<Int>?,
	@SerializedName("reasonMessage")
	@JsonProperty("reasonMessage")
	val reasonMessage: String?
)
