/*
 * Starts the SDK when the app is allowed to run it and its worker is not already running. runSdk
 * requires either all permissions granted or an install on a work profile. It then blocks the
 * calling thread and checks the worker. Only if a device access token is stored does it call
 * initializeSdk before startSDK, so configure always runs before start.
 */
package com.cyletra.cape_sdk.utils

import android.content.Context
import com.cyletra.cape_sdk.CapeSDK
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import kotlinx.coroutines.runBlocking
import timber.log.Timber

private const val LOG_TAG = "SdkHelper"

fun runSdk(context: Context) {
  val applicationContext = context.applicationContext
  if (PermissionsHelper.checkAllPermissionsGranted(applicationContext) || ManagedDeviceHelper.appInstalledOnWorkProfile(context = context)) {
    runBlocking {

      // Wait for 1 second
      Thread.sleep(1000)

      // Check if the SDK worker is running
      val sdkWorkerRunning: Boolean = CapeSDK.sdkWorkerRunning(context.applicationContext)

      // If SDK worker is not running, configure and start the SDK
      if (!sdkWorkerRunning) {
        val appPrefs = AppPreferencesManager.getInstance(context.applicationContext)
        val accessToken = appPrefs.getDeviceAccessToken()

        // A null or empty token leaves the SDK untouched, so nothing is configured or started
        // until a token has been saved.
        if (!accessToken.isNullOrEmpty()) {
          initializeSdk(context)
          startSDK(context)
        }
      }
    }
  }
}

fun initializeSdk(context: Context) {
  val capeSdk: CapeSDK = CapeSDK.getInstance(context)
  capeSdk.configure()
}

fun startSDK(context: Context) {

  Timber.i("$LOG_TAG: Starting Cape Cycle Scheduler")

  val capeSdk = CapeSDK.getInstance(context)
  capeSdk.start()
}
