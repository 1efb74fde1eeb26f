/*
 * Checks request signing and the repository against the rule's gateway. A GET to the device
 * connectivity endpoint, signed with the provisioned token over the method and the uid-formatted
 * path, gives GenericSuccess. The same call signed with another token of the same shape gives a
 * GenericError with code 401. The latest-version call needs no provisioning.
 */
package com.cyletra.cape_sdk.utils

import com.cyletra.cape_sdk.DeviceRule
import com.cyletra.cape_sdk.api.helper.ResultWrapper
import com.cyletra.cape_sdk.api.manager.SdkApiManager
import com.cyletra.cape_sdk.clients.DeviceGatewayClient
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.enums.EndpointPaths
import com.cyletra.cape_sdk.enums.HttpMethod
import com.cyletra.cape_sdk.provision
import com.cyletra.cape_sdk.repositories.CapeSdkApiRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiUtilsTest {
    @get:Rule val device = DeviceRule()
    /**
     * Lazy, so the service is built from device.context on first use inside a test, after the rule
     * has run, rather than when the class is constructed.
     */
    private val repository by lazy { CapeSdkApiRepository(SdkApiManager(DeviceGatewayClient.buildService(device.context))) }

    @Test
    fun aCallSignedWithTheDeviceTokenIsAcceptedAndAnotherTokenRefused() = runBlocking {
        provision(device.context, device.gateway.provisioningData())
        val prefs = AppPreferencesManager.getInstance(device.context)
        val uid = prefs.deviceUid
        // The endpoint path is formatted with the device uid, and the same string is signed, so
        // path and signature must agree.
        val path = EndpointPaths.GET_DEVICE_CONNECTIVITY.path.format(uid)
        val signed = signRequest(prefs.deviceAccessToken, HttpMethod.GET, path, null, null)
        assertTrue(repository.deviceGatewayConnectivity(signed, uid) is ResultWrapper.GenericSuccess)
        // The 128 hex characters match the length of a real token (see
        // CustomerRegistrationHelperTest), so only the token's value differs from the accepted
        // call.
        val forged = signRequest("ab".repeat(64), HttpMethod.GET, path, null, null)
        assertEquals(401, (repository.deviceGatewayConnectivity(forged, uid) as ResultWrapper.GenericError).code)
    }

    @Test
    fun latestVersionComesFromTheGateway() = runBlocking {
        val result = repository.retrieveAppLatestVersion()
        assertEquals(62, (result as ResultWrapper.Success).value.latestVersionCode)
    }
}
