package com.cyletra.cape_sdk.models.event_detail

import org.threeten.bp.Instant

/**
 * Event detail carrying a location timestamp
 * @param timestamp time of the event, defaults to the current instant
 */
data class LocationEventDetail(val timestamp: Instant? = Instant.now()) : EventDetail
