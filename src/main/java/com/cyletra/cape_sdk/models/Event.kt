/*
 * Event record whose only way of creation is newEvent, which stamps a random UUID and the current
 * Instant. Properties are written in snake_case. The timestamp is written as a UTC string with
 * milliseconds in the pattern shown, and detail goes through JsonStringSerializer rather than
 * being nested as an object.
 */
package com.cyletra.cape_sdk.models

import com.cyletra.cape_sdk.models.event_detail.EventDetail
import com.cyletra.cape_sdk.utils.Jackson
import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.util.UUID
import org.threeten.bp.Instant

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class Event private constructor(
    val code: EventCode,
    val uid: UUID,
    val globalConfigMetadata: String?,
    @field:JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss.SSS", timezone = "UTC")
    val timestamp: Instant,
    val message: String,
    @field:JsonSerialize(using = Jackson.JsonStringSerializer::class)
    val detail: EventDetail
) {

    companion object {
        @JvmStatic
        fun newEvent(
            code: EventCode,
            configMetadata: String?,
            message: String,
            detail: EventDetail
        ): Event {
            // Because uid is random and the time is read here, two calls with identical arguments
            // still give distinct events. The configMetadata argument becomes
            // globalConfigMetadata.
            return Event(
                code,
                UUID.randomUUID(),
                configMetadata,
                Instant.now(),
                message,
                detail
            )
        }
    }

    /** Event data format version */
    private val dataVersion = "2"

}
