/*
 * Implements ApiRepository by handing each call to the ApiManager given at construction, with its
 * arguments in the same order, and returning that manager's ResultWrapper as is. No state is kept
 * here beyond the manager reference. Nothing here retries, maps errors or switches threads; any
 * such handling is left to ApiManager. Because callers depend on the interface, this class can be
 * replaced by another ApiRepository implementation without changing them.
 */
package com.cyletra.cape_sdk.repositories

import com.cyletra.cape_sdk.api.helper.ResultWrapper
import com.cyletra.cape_sdk.api.manager.ApiManager
import com.cyletra.cape_sdk.models.AppVersionResponse
import com.cyletra.cape_sdk.models.AuthenticationRequest
import com.cyletra.cape_sdk.models.AuthenticationResponse
import com.cyletra.cape_sdk.models.AutoConfigRequest
import com.cyletra.cape_sdk.models.AutoConfigResponse
import com.cyletra.cape_sdk.models.CredentialsResponse
import com.cyletra.cape_sdk.models.DeviceConfigurationRequest
import com.cyletra.cape_sdk.models.TestTask
import retrofit2.Response

/**
 * The single ApiManager is shared by every override, so all requests go through the same manager
 * instance.
 */
class CapeSdkApiRepository(private val apiManager: ApiManager) : ApiRepository {

    override suspend fun authenticateDevice(authenticationRequest: AuthenticationRequest): ResultWrapper<AuthenticationResponse> {
        return apiManager.authenticateDevice(authenticationRequest)
    }

    override suspend fun retrieveDeviceCredentials(deviceUid: String): ResultWrapper<CredentialsResponse> {
        return apiManager.retrieveDeviceCredentials(deviceUid)
    }

    /**
     * signature and deviceUid are both String, so swapping them here or in the forwarded call
     * would still compile but send each value in the other's position.
     */
    override suspend fun autoConfigNetwork(
        signature: String,
        deviceUid: String,
        autoConfigRequest: AutoConfigRequest
    ): ResultWrapper<AutoConfigResponse> {
        return apiManager.autoConfigNetwork(signature, deviceUid, autoConfigRequest)
    }

    override suspend fun configureDevice(
        deviceUid: String,
        deviceConfigurationRequest: DeviceConfigurationRequest
    ): ResultWrapper<Response<Void>> {
        return apiManager.configureDevice(deviceUid, deviceConfigurationRequest)
    }

    /**
     * Forwards signature first, then deviceUid, in the same order as autoConfigNetwork.
     */
    override suspend fun deviceGatewayConnectivity(
        signature: String,
        deviceUid: String
    ): ResultWrapper<String> {
        return apiManager.deviceGatewayConnectivity(signature, deviceUid)
    }

    override suspend fun retrieveAppLatestVersion(): ResultWrapper<AppVersionResponse> {
        return apiManager.retrieveAppLatestVersion()
    }

    override suspend fun runTest(
        deviceUid: String,
        signature: String,
        testTask: TestTask
    ): ResultWrapper<Response<Void>> {
        // Passes deviceUid before signature, the reverse of autoConfigNetwork and
        // deviceGatewayConnectivity, matching the order this method declares.
        return apiManager.runTest(deviceUid, signature, testTask)
    }
}
