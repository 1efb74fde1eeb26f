/*
 * Builds events from an event code and a detail object, then queues them in EventUploader's
 * in-memory list; nothing is sent until uploadEvent runs. Every builder stamps the event with
 * DeviceConfigData.configMetadata as read at build time. Device and location events are dropped
 * unless debug mode is enabled, while pcap and triage events are queued regardless of that flag.
 */
package com.cyletra.cape_sdk.event

import android.annotation.SuppressLint
import android.os.Build

import com.cyletra.cape_sdk.data.DeviceConfigData
import com.cyletra.cape_sdk.models.Event
import com.cyletra.cape_sdk.models.EventCode
import com.cyletra.cape_sdk.models.event_detail.DeviceEventDetail
import com.cyletra.cape_sdk.models.event_detail.LocationEventDetail
import com.cyletra.cape_sdk.models.event_detail.PcapEventDetail
import com.cyletra.cape_sdk.models.event_detail.TriageNoIssueEventDetail
import com.cyletra.cape_sdk.testing.triage.TriageResult

object EventBuilder {

    /**
     * Uses the caller's message when given, otherwise the code's default message; the detail
     * defaults to an empty PcapEventDetail.
     */
    fun buildPcapEvent(
        eventCode: EventCode,
        eventDetail: PcapEventDetail = PcapEventDetail(),
        customMessage: String? = null
    ) {
        val event = Event.newEvent(
            code = eventCode,
            configMetadata = DeviceConfigData.configMetadata,
            message = customMessage ?: eventCode.message,
            detail = eventDetail
        )

        EventUploader.addEvent(event)
    }

    @SuppressLint("HardwareIds")
    fun buildDeviceEvent() {
        // Returns before reading any Build field, so nothing is queued outside debug mode.
        if (!DeviceConfigData.isDebugModeEnabled)
            return

        // OS release, API level and build identifiers come from android.os.Build, while the app
        // version name and code are fixed literals.
        val eventDetail = DeviceEventDetail(
            releaseVersion = Build.VERSION.RELEASE,
            sdkVersion = Build.VERSION.SDK_INT.toString(),
            brand = Build.BRAND,
            device = Build.DEVICE,
            buildFingerprint = Build.FINGERPRINT,
            buildNumber = Build.DISPLAY,
            buildHost = Build.HOST,
            buildId = Build.ID,
            appVersion = "1.2.0",
            appVersionCode = 62
        )

        val event = Event.newEvent(
            code = EventCode.DEVICE_INFORMATION,
            configMetadata = DeviceConfigData.configMetadata,
            message = EventCode.DEVICE_INFORMATION.message,
            detail = eventDetail
        )

        EventUploader.addEvent(event)
    }

    fun buildLocationEvent(eventCode: EventCode) {
        if (!DeviceConfigData.isDebugModeEnabled)
            return

        // Built with no arguments, so only the detail's own defaults are sent.
        val eventDetail = LocationEventDetail()

        val event = Event.newEvent(
            code = eventCode,
            configMetadata = DeviceConfigData.configMetadata,
            message = eventCode.message,
            detail = eventDetail
        )

        EventUploader.addEvent(event)
    }

    /**
     * Wraps the triage result in its detail; a null message falls back to the TRIAGE_NO_ISSUE
     * default text.
     */
    fun buildTriageNoIssueEvent(
        triageResult: TriageResult,
        message: String? = null
    ) {
        val eventDetail = TriageNoIssueEventDetail(triageResult = triageResult)

        val event = Event.newEvent(
            code = EventCode.TRIAGE_NO_ISSUE,
            configMetadata = DeviceConfigData.configMetadata,
            message = message ?: EventCode.TRIAGE_NO_ISSUE.message,
            detail = eventDetail
        )

        EventUploader.addEvent(event)
    }
}
