/*
 * Holds a triage result and a service string for an issue, serialized by Jackson with snake_case
 * property names.
 */
package com.cyletra.cape_sdk.models.extras

import com.cyletra.cape_sdk.testing.triage.TriageResult
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class IssueExtra(
    val detail: TriageResult?,
    private val service: String?
)
