/*
 * Keeps queued events in memory and posts them to the device gateway in batches of at most ten.
 * Each batch carries a signature over the POST method, the events path formatted with the device
 * UID, and that batch's JSON. A successful response removes the batch from the queue, so failed
 * batches wait for a later call. IO errors are logged and reported to Sentry per batch, so one
 * failing batch does not stop the others.
 */
package com.cyletra.cape_sdk.event

import com.cyletra.cape_sdk.clients.DeviceGatewayService
import com.cyletra.cape_sdk.enums.EndpointPaths
import com.cyletra.cape_sdk.enums.HttpMethod
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.Event
import com.cyletra.cape_sdk.utils.Http
import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.utils.signRequest

import io.sentry.Sentry

import java.io.IOException

import timber.log.Timber

object EventUploader {

    private const val LOG_TAG = "EVENT_UPLOADER"
    private const val MAX_RECORDS_TO_UPLOAD = 10

    private val events: MutableList<Event> = mutableListOf()

    fun addEvent(event: Event) {
        events.add(event)
    }

    fun uploadEvent(
        service: DeviceGatewayService,
        settings: BaseModel.Settings
    ) {
        Timber.tag(LOG_TAG).d("Events [%s] to upload: %s", events.size, Jackson.toJsonPretty(events))

        // chunked copies the queue into new lists up front, so removing uploaded events inside the
        // loop does not disturb iteration; 23 queued events give batches of 10, 10 and 3.
        events.chunked(MAX_RECORDS_TO_UPLOAD).forEach { eventsChunk ->
            try {
                val response = service.postEvents(
                    signature = signRequest(
                        settings.deviceAccessToken,
                        HttpMethod.POST,
                        String.format(EndpointPaths.POST_EVENTS.path, settings.deviceUid),
                        null,
                        Jackson.toJson(eventsChunk)
                    ),
                    deviceUid = settings.deviceUid,
                    events = eventsChunk
                ).execute()

                // remove successfully uploaded events from local memory
                if (response.isSuccessful) removeUploadedEvent(eventsChunk)

                Http.raiseForStatus(response)
            } catch (e: IOException) {
                Timber.tag(LOG_TAG).w(e, "Failed to upload events")
                Sentry.capture(e)
            }
        }
    }

    private fun removeUploadedEvent(uploadedEvent: List<Event>) {
        // Only the uploaded events themselves are removed; others sharing their timestamp stay.
        events.removeAll(uploadedEvent)
    }
}
