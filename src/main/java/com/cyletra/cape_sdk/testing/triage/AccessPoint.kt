package com.cyletra.cape_sdk.testing.triage

// Provides the status of the AP that the sensor finds
data class AccessPoint(
    val bssid: String?,
    val state: String? = "unknown"
)
