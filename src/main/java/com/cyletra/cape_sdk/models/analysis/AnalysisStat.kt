/*
 * Holds one analysis event record that both Jackson and Gson can map to and from JSON. Each
 * renamed key carries matching @JsonProperty and @SerializedName annotations, so both libraries
 * read and write the same names, such as "paramlist" for paramList.
 */
package com.cyletra.cape_sdk.models.analysis

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.google.gson.annotations.SerializedName

/**
 * With NON_NULL, Jackson leaves out every null property when writing, so unset nullable fields
 * produce no key. The roaming and eventString properties have constructor defaults of false and
 * null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
data class AnalysisStat(
    @JsonProperty("ID")
    @SerializedName( "ID")
    val id: String?,
    val analysisName: String?,
    val analysisStatus: String?,
    val apMac: String?,
    val deviceMac: String?,
    val eventDate: String?,
    @JsonProperty("eventtype")
    @SerializedName("eventtype")
    var eventType: Int?,
    val headerValue: String?,
    @JsonProperty("paramlist")
    @SerializedName( "paramlist")
    val paramList: List<AnalysisParam>?,
    @JsonProperty("reasonscodes")
    @SerializedName( "reasonscodes")
    var reasonsCodes: List<AnalysisReasonCode>?,
    val sessionID: Int?,
    val severity: String?,
    val ssid: String?,
    val timeStamp: String?,
    val wlanCode: Int?,
    @JsonProperty("wlanMessage")
    @SerializedName(  "wlanMessage")
    var wlanMessage: String?,
    var uuid: String?,
    var service: String?,
    var roaming: Boolean = false,
    var eventString: String? = null
)
