/*
 * Data class of five nullable battery readings; Jackson writes its property names in snake_case,
 * and equals, hashCode and copy are generated from all five fields.
 */
package com.cyletra.cape_sdk.models.extras

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class MonitoredBatteryStatsExtra(
    val chargePercentage: Float?,
    val batteryTempDegreesCelsius: Float?,
    val chargingMethod: String?,
    val batteryStatus: String?,
    val batteryHealth: String?,
)
