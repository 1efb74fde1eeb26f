/*
 * Checks that provisioning and starting the SDK enqueue the worker and run a first cycle that
 * reaches the gateway's status endpoint, and that runSdk enqueues nothing on an unprovisioned
 * device.
 */
package com.cyletra.cape_sdk

import androidx.work.WorkManager
import com.cyletra.cape_sdk.utils.runSdk
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CapeSdkStartTest {
    @get:Rule val device = DeviceRule()

    @Test
    fun startEnqueuesTheWorkerWhichRunsTheFirstCycle() {
        device.startSdkCycle { device.gateway.received("status").isNotEmpty() }
        assertTrue(runBlocking { CapeSDK.sdkWorkerRunning(device.context) })
    }

    @Test
    fun runSdkStartsNothingWithoutAStoredToken() {
        runSdk(device.context)
        // The get() blocks until WorkManager answers; zero entries means no CapeSdkWorker was
        // enqueued, because no provisioning token is stored.
        assertEquals(0, WorkManager.getInstance(device.context).getWorkInfosForUniqueWork("CapeSdkWorker").get().size)
    }
}
