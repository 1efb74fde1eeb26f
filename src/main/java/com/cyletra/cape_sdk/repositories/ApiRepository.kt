/*
 * Declares the suspend operations the SDK uses to reach its backend: device authentication,
 * credential lookup, network auto-configuration, device configuration, gateway connectivity,
 * latest app version and test runs. Every call returns a ResultWrapper around its payload, so
 * callers handle one result type for each operation.
 */
package com.cyletra.cape_sdk.repositories

import com.cyletra.cape_sdk.api.helper.ResultWrapper
import com.cyletra.cape_sdk.models.AppVersionResponse
import com.cyletra.cape_sdk.models.AuthenticationRequest
import com.cyletra.cape_sdk.models.AuthenticationResponse
import com.cyletra.cape_sdk.models.AutoConfigRequest
import com.cyletra.cape_sdk.models.AutoConfigResponse
import com.cyletra.cape_sdk.models.CredentialsResponse
import com.cyletra.cape_sdk.models.DeviceConfigurationRequest
import com.cyletra.cape_sdk.models.TestTask
import retrofit2.Response

interface ApiRepository {
    suspend fun authenticateDevice(authenticationRequest: AuthenticationRequest): ResultWrapper<AuthenticationResponse>
    suspend fun retrieveDeviceCredentials(deviceUid: String): ResultWrapper<CredentialsResponse>
    /**
     * Takes the signature before the device UID, while runTest takes them in the opposite order,
     * so positional callers must follow each declaration.
     */
    suspend fun autoConfigNetwork(
        signature: String,
        deviceUid: String,
        autoConfigRequest: AutoConfigRequest
    ): ResultWrapper<AutoConfigResponse>
    /**
     * The Retrofit Response<Void> carries the call's status and headers but no decoded body.
     */
    suspend fun configureDevice(
        deviceUid: String,
        deviceConfigurationRequest: DeviceConfigurationRequest
    ): ResultWrapper<Response<Void>>
    suspend fun deviceGatewayConnectivity(signature: String, deviceUid: String): ResultWrapper<String>
    suspend fun retrieveAppLatestVersion(): ResultWrapper<AppVersionResponse>
    suspend fun runTest(
        deviceUid: String,
        signature: String,
        testTask: TestTask
    ): ResultWrapper<Response<Void>>
}
