/*
 * Implements ApiManager as a thin layer over DeviceGatewayService: every method forwards its
 * arguments unchanged to the matching gateway call inside safeApiCall. Each call is given the
 * injected dispatcher, and its outcome comes back as a ResultWrapper, not a raw value. The class
 * keeps no state beyond the service and dispatcher set at construction, and no method depends on
 * another having run first.
 */
package com.cyletra.cape_sdk.api.manager

import com.cyletra.cape_sdk.api.helper.ResultWrapper
import com.cyletra.cape_sdk.api.helper.safeApiCall
import com.cyletra.cape_sdk.clients.DeviceGatewayService
import com.cyletra.cape_sdk.models.AppVersionResponse
import com.cyletra.cape_sdk.models.AuthenticationRequest
import com.cyletra.cape_sdk.models.AuthenticationResponse
import com.cyletra.cape_sdk.models.AutoConfigRequest
import com.cyletra.cape_sdk.models.AutoConfigResponse
import com.cyletra.cape_sdk.models.CredentialsResponse
import com.cyletra.cape_sdk.models.DeviceConfigurationRequest
import com.cyletra.cape_sdk.models.TestTask
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import retrofit2.Response

/**
 * The dispatcher defaults to Dispatchers.IO and is the single value every method hands to
 * safeApiCall, so swapping it, for example in tests, affects all seven calls at once.
 */
class SdkApiManager(
    private val gatewayService: DeviceGatewayService,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ApiManager {

    override suspend fun authenticateDevice(authenticationRequest: AuthenticationRequest): ResultWrapper<AuthenticationResponse> {
        return safeApiCall(dispatcher) {
            gatewayService.authenticateDevice(authenticationRequest)
        }
    }

    override suspend fun retrieveDeviceCredentials(deviceUid: String): ResultWrapper<CredentialsResponse> {
        return safeApiCall(dispatcher) {
            gatewayService.retrieveDeviceCredentials(deviceUid)
        }
    }

    /**
     * Here signature comes before deviceUid, while runTest takes deviceUid first; both are passed
     * to the gateway in exactly the order received.
     */
    override suspend fun autoConfigNetwork(
        signature: String,
        deviceUid: String,
        autoConfigRequest: AutoConfigRequest
    ): ResultWrapper<AutoConfigResponse> {
        return safeApiCall(dispatcher) {
            gatewayService.autoConfigNetwork(signature, deviceUid, autoConfigRequest)
        }
    }

    /**
     * The wrapped Response<Void> carries no body, so callers must read the Response itself, such
     * as its status code, to judge the outcome.
     */
    override suspend fun configureDevice(
        deviceUid: String,
        deviceConfigurationRequest: DeviceConfigurationRequest
    ): ResultWrapper<Response<Void>> {
        return safeApiCall(dispatcher) {
            gatewayService.configureDevice(deviceUid, deviceConfigurationRequest)
        }
    }

    /**
     * The connectivity result is a plain String, not a parsed model.
     */
    override suspend fun deviceGatewayConnectivity(
        signature: String,
        deviceUid: String
    ): ResultWrapper<String> {
        return safeApiCall(dispatcher) {
            gatewayService.deviceGatewayConnectivity(signature, deviceUid)
        }
    }

    override suspend fun retrieveAppLatestVersion(): ResultWrapper<AppVersionResponse> {
        return safeApiCall(dispatcher) {
            gatewayService.retrieveAppLatestVersion()
        }
    }

    /**
     * Like configureDevice, this yields a bodiless Response inside the wrapper.
     */
    override suspend fun runTest(
        deviceUid: String,
        signature: String,
        testTask: TestTask
    ): ResultWrapper<Response<Void>> {
        return safeApiCall(dispatcher) {
            gatewayService.runTest(deviceUid, signature, testTask)
        }
    }
}
