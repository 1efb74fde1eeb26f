/*
 * Covers three triggers that start the SDK worker: boot with a managed provisioning token, a
 * replaced app package and a network coming up. Each test waits for the effect with waitFor and
 * then asserts, since waitFor returns silently when it times out.
 */
package com.cyletra.cape_sdk.background.receivers

import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import com.cyletra.cape_sdk.CapeSDK
import com.cyletra.cape_sdk.DeviceRule
import com.cyletra.cape_sdk.background.network.NetworkConnectivityListener
import com.cyletra.cape_sdk.provision
import com.cyletra.cape_sdk.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The broadcasts and network changes that (re)start the SDK. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    @get:Rule val device = DeviceRule()

    /**
     * Blocks on the suspending worker check so it can serve as a waitFor condition.
     */
    private fun sdkStarted() = runBlocking { CapeSDK.sdkWorkerRunning(device.context) }

    @Test
    fun bootWithAManagedConfigurationTokenProvisionsTheDevice() {
        // The gateway's provisioning data, placed under the managed-configuration key; provision
        // is not called, so the boot broadcast alone has to provision the device.
        val token = device.gateway.provisioningData()
        shadowOf(device.context.getSystemService(RestrictionsManager::class.java))
            .setApplicationRestrictions(Bundle().apply { putString("provisioning_token", token) })
        device.context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { device.prefs.provisioningToken != null }
        assertEquals(token, device.prefs.provisioningToken)
        // The gateway logs each request as method, path and status.
        assertTrue(device.gateway.requests.contains("POST /provision-zebra-device -> 200"))
    }

    @Test
    fun anAppUpdateRunsTheSdkAgain() {
        // Provisioned first, since runSdk starts nothing without a stored token.
        provision(device.context, device.gateway.provisioningData())
        device.context.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        waitFor { sdkStarted() }
        assertTrue(sdkStarted())
    }

    @Test
    fun aNetworkComingUpRunsTheSdk() {
        provision(device.context, device.gateway.provisioningData())
        // The listener must be registered before networkUp, which only notifies callbacks that are
        // already present.
        NetworkConnectivityListener.getInstance(device.context).registerNetworkListener()
        device.networkUp()
        waitFor { sdkStarted() }
        assertTrue(sdkStarted())
    }
}
