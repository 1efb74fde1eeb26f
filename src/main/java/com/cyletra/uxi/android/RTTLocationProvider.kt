/*
 * Wraps the callback-based RTT listener in a suspend call and passes the provider checks through
 * to it. awaitLocation installs a resume callback first and then starts the request.
 */
package com.cyletra.uxi.android

import android.content.Context

import com.cyletra.uxi.android.model.RTTLocation

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class RTTLocationProvider(val context: Context) {
    private val rttLocationListener: RTTLocationListener = RTTLocationListener(context)

    suspend fun awaitLocation(): RTTLocation? = suspendCancellableCoroutine { continuation ->
        rttLocationListener.rttLocationReceived = { rttLocation ->
            if (continuation.isActive) {
                // The isActive check stops a resume after cancellation or a second resume, which
                // would throw.
                continuation.resume(rttLocation)
            }
        }

        // A timeout delivers null here.
        rttLocationListener.currentLocation()
    }

    fun isLocationEnabled(): Boolean {
        return rttLocationListener.isLocationEnabled()
    }

    fun hasRTTLocationSupport(): Boolean {
        return rttLocationListener.hasRTTLocation()
    }
}
