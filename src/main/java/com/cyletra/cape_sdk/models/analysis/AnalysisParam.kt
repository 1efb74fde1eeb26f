/*
 * A key-value pair that Gson and Jackson both read and write under the capitalized names Key and
 * Value.
 */
package com.cyletra.cape_sdk.models.analysis

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

@JsonInclude(JsonInclude.Include.NON_NULL)
data class AnalysisParam(
	@SerializedName("Key")
	@JsonProperty("Key")
	val key: String,
	@SerializedName("Value")
	@JsonProperty("Value")
	val value: String
)
