/*
 * Analytics contract: an initialization flag plus logging of named events with JSON text.
 */
package com.cyletra.cape_sdk.analytics

interface IAnalyticsHelper {
    fun isInitialized(): Boolean
    fun initialize()
    fun logEvent(eventName: String, json: String)
}
