package com.cyletra.cape_sdk.models.event_detail

import com.cyletra.cape_sdk.testing.triage.TriageResult
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * This eventDetail is used to report the result of a triage that found no issue
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class TriageNoIssueEventDetail(
  val triageResult: TriageResult
) : EventDetail
