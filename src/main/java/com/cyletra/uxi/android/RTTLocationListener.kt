package com.cyletra.uxi.android

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper

import com.cyletra.uxi.android.model.RTTLocation

/**
 * In order to receive the RTT location we need to request a location from UXI
 * To do that we need to implement the LocationListener and send a request from the location manager
 */
internal class RTTLocationListener(private val context: Context) : LocationListener {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    var rttLocationReceived: ((RTTLocation?) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())
    /** Cancels the pending getCurrentLocation request on API 30+. */
    private var cancellationSignal: CancellationSignal? = null
    /**
     * Timeout fallback: if no location arrives within LOCATION_REQUEST_TIMEOUT (10 s), the request
     * is cancelled and the callback gets null so a waiting caller still resumes, once.
     */
    private val runnable = Runnable {
        cancellationSignal?.cancel()
        locationManager.removeUpdates(this)
        rttLocationReceived?.invoke(null)
    }

    companion object {
        private const val LOCATION_UPDATE_TIME = 5000L
        private const val LOCATION_REQUEST_TIMEOUT = 10000L

        const val LOCATION_PROVIDER = "rtt"
    }

    override fun onLocationChanged(location: Location) {
        val rttLocation = RTTLocation(lat = location.latitude, lng = location.longitude)

        // Cancel the pending timeout first, so the callback is not also invoked with null later.
        handler.removeCallbacks(runnable)
        rttLocationReceived?.invoke(rttLocation)
    }

    @SuppressLint("MissingPermission")
    fun currentLocation() {
        // API 30+ uses getCurrentLocation and API 29 uses requestSingleUpdate. Below 29 nothing is
        // requested and no timeout is posted, so the callback never fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runAfterDelay()
            cancellationSignal = CancellationSignal()
            locationManager.getCurrentLocation(LOCATION_PROVIDER, cancellationSignal, context.mainExecutor) { location ->
                val rttLocation = RTTLocation(lat = location?.latitude, lng = location?.longitude)
                handler.removeCallbacks(runnable)
                rttLocationReceived?.invoke(rttLocation)
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            runAfterDelay()
            locationManager.requestSingleUpdate(LOCATION_PROVIDER, this, Looper.getMainLooper())
        }
    }

    private fun runAfterDelay() {
        handler.postDelayed(runnable, LOCATION_REQUEST_TIMEOUT)
    }

    fun isLocationEnabled(): Boolean {
        return locationManager.isProviderEnabled(LOCATION_PROVIDER)
    }

    /**
     * True whenever the "rtt" provider exists, even if disabled. isLocationEnabled checks whether
     * it is enabled.
     */
    fun hasRTTLocation(): Boolean {
        return locationManager.allProviders.contains(LOCATION_PROVIDER)
    }
}
