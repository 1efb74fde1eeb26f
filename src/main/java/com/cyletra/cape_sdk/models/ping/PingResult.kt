/*
 * Holds one ping or mtr-style probe result with snake_case JSON names. Every field except
 * mtrMaximumLatency is nullable, so a maximum latency must always be given, while jitter defaults
 * to null.
 */
package com.cyletra.cape_sdk.models.ping

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class PingResult(
    val code: String?,
    val target: String?,
    val protocol: String?,
    val mtrSentPackets: Int?,
    val mtrReceivedPackets: Int?,
    val mtrDroppedPackets: Int?,
    val latency: Float?,
    val mtrMinimumLatency: Float?,
    val mtrMaximumLatency: Float,
    val mtrAverageJitter: Float? = null
)
