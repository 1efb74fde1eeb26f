/*
 * Starts the SDK from MainActivity. A forced restart always calls startSDK. Otherwise startSDK
 * runs only when CapeSDK reports that its worker is not running, so an unforced call has no effect
 * while it runs.
 */
package com.example.zebrapoc

import android.util.Log

import com.cyletra.cape_sdk.CapeSDK
import com.cyletra.cape_sdk.utils.startSDK

internal suspend fun MainActivity.initializeSdk(forceRestartSdk: Boolean) {
    if (forceRestartSdk) {
        Log.i("ZEBRA_POC", "Starting SDK, Force Restart: $forceRestartSdk")
        startSDK(this)
    } else {
        val sdkRunning = CapeSDK.sdkWorkerRunning(this)

        if (!sdkRunning) {
            Log.i("ZEBRA_POC", "Starting SDK, Force Restart: $forceRestartSdk")
            startSDK(this)
        }
    }
}
