package com.cyletra.cape_sdk.models.event_detail

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * Model for WFW related metrics
 *
 * @param wfwStatus WFW status
 * @param wfwVersion WFW version
 * @param wfwSupportLibraryVersion WFW support lib version
 * @param license WFW license status
 * @param roamingAnalysisEnabled  is roaming analysis enabled
 * @param voiceAnalysisEnabled  is voice analysis enabled
 * @param voiceAnalysisRunning  is voice analysis running
 * @param roamingAnalysisRunning  is roaming analysis running
 * @param wfwServiceConnected  is WFW service connected
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class WFWEventDetail(
  val wfwStatus: String?,
  val wfwVersion: String?,
  val wfwSupportLibraryVersion: String?,
  val license: String?,
  val roamingAnalysisEnabled: Boolean,
  val voiceAnalysisEnabled: Boolean,
  val voiceAnalysisRunning: Boolean?,
  val roamingAnalysisRunning: Boolean?,
  val wfwServiceConnected: Boolean?
) : EventDetail
