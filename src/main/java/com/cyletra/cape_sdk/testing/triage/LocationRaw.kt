/*
 * Holds one raw location sample for JSON mapping: a timestamp, optional floor map coordinates and
 * optional access points, all with snake_case JSON names.
 */
package com.cyletra.cape_sdk.testing.triage

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class LocationRaw(
    val timestamp: String,
    val floormapX: Double?,
    val floormapY: Double?,
    val currentAccessPoint: AccessPoint?,
    val fromAccessPoint: AccessPoint?,
    val toAccessPoint: AccessPoint?,
    val rttAccessPoint: AccessPoint?
)
