/*
 * Checks RTTLocationListener's timeout with the provider enabled but no location reported. After
 * 11 s of virtual main-looper time the callback has been called exactly once, with null. A
 * location simulated afterwards does not call it again.
 */
package com.cyletra.uxi.android

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RTTLocationListenerTest {
    @Test
    fun noFixWithinTheTimeoutGivesNullOnceAndALateFixIsNotDelivered() {
        val context = RuntimeEnvironment.getApplication()
        val locationManager = context.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(RTTLocationListener.LOCATION_PROVIDER, true)
        val received = mutableListOf<Any?>()
        RTTLocationListener(context).apply { rttLocationReceived = { received.add(it) } }.currentLocation()
        // idleFor runs the main-looper tasks due within the next 11 s of virtual time, so a
        // timeout posted there fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        assertEquals(listOf(null), received)
        shadowOf(locationManager).simulateLocation(Location(RTTLocationListener.LOCATION_PROVIDER))
        // Runs the delivery of the late location; the list must still hold only the single null.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(null), received)
    }
}
