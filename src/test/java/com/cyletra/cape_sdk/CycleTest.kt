/*
 * Runs whole SDK cycles through the worker against DeviceGateway, then checks what the gateway
 * logged and received: test results, issue state changes, SSID posts and config fetches, along
 * with the wake lock that activity transitions control. Each test starts one cycle with
 * DeviceRule.startSdkCycle and runs later cycles directly with nextCycle, so the cycle delay never
 * has to pass. transition builds a Play Services result broadcast and idles the main looper, so
 * TransitionsReceiver has run before the asserts that follow.
 */
package com.cyletra.cape_sdk

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import gateway.DeviceGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock
import androidx.work.WorkManager
import com.cyletra.cape_sdk.activity_recognition.transitions.TransitionsReceiver
import java.time.Duration

/** Test cycles run by the SDK worker against the stand-in gateway. */
@RunWith(RobolectricTestRunner::class)
class CycleTest {
    @get:Rule val device = DeviceRule()

    /** The runner the worker made, for the next cycle without waiting out the cycle delay. */
    private fun nextCycle() =
        (CycleRunner::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null) as CycleRunner).run()

    /**
     * Counts log entries that contain the path; entries read like "POST /path -> 200", so adding "
     * -> 304" matches only answers with that status.
     */
    private fun requests(path: String) = device.gateway.requests.count { it.contains(path) }

    @Test
    fun aCycleUploadsTheResultsOfEveryTestAndAnUnchangedConfigStillRunsThem() {
        device.startSdkCycle()
        val results = device.gateway.received("test-result").joinToString()
        // Each service must appear as a "service" field in at least one uploaded result body.
        listOf("web", "secure-web", "gateway-ping", "gateway-port", "gateway-telnet").forEach {
            assertTrue(it, results.contains("\"service\":\"$it\""))
        }
        assertTrue(results.contains("DNS_RESOLVE"))
        // The upload count from the first cycle, compared after the second cycle to show that its
        // tests ran again.
        val uploads = requests("/test-result")
        nextCycle()
        // Exactly one 304 for the config means the second cycle was told its config had not
        // changed.
        assertEquals(1, requests("/config -> 304"))
        assertTrue(requests("/test-result") > uploads)
    }

    @Test
    fun aFailingTestBecomesAnIssueAndResolvesWhenItPassesAgain() {
        device.gateway.httpTargetFails = true
        device.startSdkCycle()
        // single() fails unless exactly one issue body was posted, which must carry the HTTP
        // status code error in the CONFIRMED state.
        val confirmed = device.gateway.received("issue").single()
        assertTrue(confirmed, confirmed.contains("\"code\":\"EXTERNAL_HTTP_STATUS_CODE_ERROR\"") && confirmed.contains("CONFIRMED"))
        device.gateway.httpTargetFails = false
        nextCycle()
        assertTrue(device.gateway.received("issue").last().contains("RESOLVED"))
    }

    @Test
    fun anSsidWithoutConfigIsPostedOnceWithinTheThrottle() {
        device.connectWifi(DeviceGateway.FLOOR_MAP_BSSID, "guest-net")
        // The default wait on lastSyncTime is swapped for the moment the SDK records its
        // auto-config check time for this SSID.
        device.startSdkCycle { device.prefs.networkAutoConfigLastChecked("guest-net")!! > 0 }
        nextCycle()
        // Two cycles but one post: the second cycle falls inside the per-SSID throttle and sends
        // nothing.
        assertEquals(listOf("""{"ssid":"guest-net","hidden":false}"""), device.gateway.received("ssids"))
    }

    @Test
    fun walkingAcquiresTheWakeLockAndStandingStillReleasesIt() {
        device.startSdkCycle()
        transition(DetectedActivity.WALKING)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        transition(DetectedActivity.STILL)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        // the lock times out after ten minutes; walking on acquires it again
        transition(DetectedActivity.WALKING)
        // Eleven minutes passes the ten-minute timeout without a STILL transition.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(11))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        transition(DetectedActivity.WALKING)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // once the worker is cancelled, transitions no longer reach it
        WorkManager.getInstance(device.context).cancelAllWork()
        // Unregistering follows the worker's cancellation asynchronously, so the check waits
        // before asserting.
        waitFor { shadowOf(device.context).registeredReceivers.none { it.broadcastReceiver is TransitionsReceiver } }
        assertTrue(shadowOf(device.context).registeredReceivers.none { it.broadcastReceiver is TransitionsReceiver })
    }

    private fun transition(activity: Int) {
        // One ENTER event timestamped with the current elapsed-realtime clock.
        val result = ActivityTransitionResult(listOf(
            ActivityTransitionEvent(activity, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())))
        val intent = Intent("com.cyletra.uxi.android_transitions_receiver_action").setPackage(device.context.packageName)
        // Serialized under the extra that ActivityTransitionResult.hasResult and extractResult
        // read, so TransitionsReceiver treats it like a real result.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        device.context.sendBroadcast(intent)
        // Runs the queued broadcast so the receiver and the wake lock change it causes are done
        // before returning.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
