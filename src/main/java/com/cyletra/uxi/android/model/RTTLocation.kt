/*
 * Holds one RTT fix; both fields are null when the provider returned no location.
 */
package com.cyletra.uxi.android.model

data class RTTLocation(val lat: Double?, val lng: Double?)
