/*
 * Keeps the most recent device location, seeded from the newest cached fix across providers and
 * then replaced by every fix the LocationManager delivers to this listener. Construction only logs
 * and checks the enabled fine-accuracy providers; tracking starts only once requestUpdates is
 * called. enabledProviders holds the non-passive providers currently on: it is filled by
 * requestUpdates and onProviderEnabled, and is used only to warn when the last one is disabled.
 * The location getter and onLocationChanged share the instance lock.
 */
package com.cyletra.cape_sdk

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import java.util.Objects
import timber.log.Timber

class LocationTracker(private val context: Context) : LocationListener {

    var location: Location? = null
        private set
        @Synchronized get
    private val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val enabledProviders: MutableSet<String> = HashSet()

    companion object {
        private const val LOG_TAG = "LOCATION_TRACKER"
    }

    init {
        // Check if the location provider is enabled
        checkLocationProviderEnabled(context)
    }

    private fun checkLocationProviderEnabled(context: Context) {
        val criteria = Criteria()
        criteria.accuracy = Criteria.ACCURACY_FINE

        // Get the names of all enabled providers meeting the criteria
        val enabledLocationProviders = locationManager.getProviders(criteria, true)
        Timber.tag(LOG_TAG).d("Available enabled location providers: %s", enabledLocationProviders)
        // A list whose only entry is the passive provider counts as no usable provider, because
        // the passive provider only relays fixes that other providers obtain.
        if (enabledLocationProviders.isEmpty() || (enabledLocationProviders.size == 1 && (LocationManager.PASSIVE_PROVIDER == enabledLocationProviders[0]))) {
            // Location service is not enabled; the settings intent is built but not started
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    fun requestUpdates() {
        Timber.tag(LOG_TAG).d("Initialising location tracking...")
        // The set ignores duplicates, so calling this more than once does not grow it; the passive
        // provider is left out so it cannot hide the all-disabled warning.
        enabledProviders.addAll(locationManager.getProviders(true) - LocationManager.PASSIVE_PROVIDER)
        // Gives callers a value before the first update arrives; it stays null without permission
        // or without any cached fix.
        location = lastKnownLocation

        // Registers with every provider, enabled or not, with zero minimum time and distance, so
        // each fix any provider reports replaces the current location.
        for (provider in locationManager.allProviders) {
            Timber.tag(LOG_TAG).d("Requesting updates from location provider: %s", provider)
            // The permission check runs inside the loop, so without either permission nothing is
            // registered and the method returns after logging the first provider.
            if (noLocationPermissionGranted()) return
            locationManager.requestLocationUpdates(provider, 0, 0f, this)
        }
    }

    /**
     * Picks the cached fix with the largest timestamp, not the best accuracy: a GPS fix at time
     * 1000 loses to a network fix at time 2000.
     */
    private val lastKnownLocation: Location? get() {
        var bestLocation: Location? = null

        if (!noLocationPermissionGranted()) {
            bestLocation = locationManager.allProviders.stream()
                .map { provider: String? -> locationManager.getLastKnownLocation(provider ?: "") }
                .filter { first: Location? -> Objects.nonNull(first) }
                .max { first: Location?, second: Location? ->
                    java.lang.Long.compare(
                        first!!.time,
                        second!!.time
                    )
                }
                .orElse(null)
            Timber.tag(LOG_TAG).d("Last known location: %s", bestLocation)
        }

        return bestLocation
    }

    @Synchronized
    override fun onLocationChanged(location: Location) {
        Timber.tag(LOG_TAG).d("Location changed: %s", location)
        this.location = location
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        Timber.tag(LOG_TAG).d("Location status changed. Provider: '%s' status: '%s'", provider, status)
    }

    override fun onProviderEnabled(provider: String) {
        Timber.tag(LOG_TAG).d("Location provider enabled: %s", provider)
        enabledProviders.add(provider)
    }

    override fun onProviderDisabled(provider: String) {
        Timber.tag(LOG_TAG).d("Location provider disabled: %s", provider)
        enabledProviders.remove(provider)
        // A disable event that arrives before anything was added also empties the set and logs
        // this warning.
        if (enabledProviders.isEmpty()) {
            Timber.tag(LOG_TAG).w("All location providers were disabled")
        }
    }

    // True when neither the fine nor the coarse location permission is granted
    private fun noLocationPermissionGranted(): Boolean {
        return ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
    }
}
