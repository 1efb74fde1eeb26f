/*
 * A single eagerly built instance serves every getInstance call; initialize only sets the flag
 * that isInitialized reports, and logEvent writes the event name and JSON to Timber under the
 * AnalyticsHelper tag.
 */
package com.cyletra.cape_sdk.analytics

import timber.log.Timber

/**
 * Records analytics events in the log; no analytics backend is configured.
 */
class AnalyticsHelper private constructor() : IAnalyticsHelper {
    private var initialized = false

    override fun isInitialized(): Boolean = initialized

    override fun initialize() {
        initialized = true
    }

    override fun logEvent(eventName: String, json: String) {
        Timber.tag("AnalyticsHelper").i("%s: %s", eventName, json)
    }

    companion object {
        private val instance = AnalyticsHelper()

        fun getInstance(): IAnalyticsHelper = instance
    }
}
