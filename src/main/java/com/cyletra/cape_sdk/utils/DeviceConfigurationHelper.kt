/*
 * Sends a device configuration request in the background and records the new device name locally.
 * The shared preferences manager supplies the last saved name for the duplicate check and receives
 * the name once the request succeeds.
 */
package com.cyletra.cape_sdk.utils

import android.content.Context
import com.cyletra.cape_sdk.api.helper.ResultWrapper
import com.cyletra.cape_sdk.api.manager.SdkApiManager
import com.cyletra.cape_sdk.clients.DeviceGatewayClient
import com.cyletra.cape_sdk.clients.DeviceGatewayService
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.models.DeviceConfigurationRequest
import com.cyletra.cape_sdk.repositories.CapeSdkApiRepository
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

class DeviceConfigurationHelper(context: Context) {
    /**
     * Parent job of every coroutine this helper launches, so cancelling it would stop any request
     * still running.
     */
    private var job: Job = Job()
    /**
     * Requests run on the IO dispatcher, so configureDevice returns at once without waiting for
     * the network.
     */
    private val scope = CoroutineScope(job + Dispatchers.IO)
    private val deviceGateway: DeviceGatewayService = DeviceGatewayClient.buildService(context)
    /**
     * The repository calls the device gateway service built above through the SDK API manager.
     */
    private val repository = CapeSdkApiRepository(SdkApiManager(deviceGateway))
    private val preferencesManager: PreferencesManager = AppPreferencesManager.getInstance(context)

    /**
     * Sends the configuration request for the given device, unless the requested device name
     * equals the last saved one. On success the new name is saved as both the last and the
     * current device name.
     */
    fun configureDevice(deviceUid: String, deviceConfigurationRequest: DeviceConfigurationRequest) {
        // The saved name changes only after a successful response, so two calls made before the
        // first finishes can both send a request.
        if (deviceConfigurationRequest.deviceName == preferencesManager.getLastDeviceName()) return
        scope.launch {
            try {
                val response = repository.configureDevice(deviceUid, deviceConfigurationRequest)

                // Any other result is dropped without saving or logging, and the next call with
                // the same name tries again.
                if (response is ResultWrapper.Success) {
                    preferencesManager.saveLastDeviceName(deviceConfigurationRequest.deviceName)
                    preferencesManager.saveDeviceName(deviceConfigurationRequest.deviceName)
                }
            } catch (e: IOException) {
                Timber.e("Error: ${e.message}")
            }
        }
    }
}
