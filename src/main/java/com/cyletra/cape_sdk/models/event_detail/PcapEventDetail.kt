package com.cyletra.cape_sdk.models.event_detail

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

import org.threeten.bp.Instant

/**
 * This eventDetail is used to report a pcap capture
 * @param timeStamp is the time of the capture
 * @param pcapName is the name of the capture
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
data class PcapEventDetail(
    val timeStamp: Instant? = Instant.now(),
    val pcapName: String? = null
) : EventDetail
