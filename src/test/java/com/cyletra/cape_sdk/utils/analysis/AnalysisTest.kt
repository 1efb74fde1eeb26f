/*
 * Setup binds the Zebra WFW service, provisions, initialises the SDK, starts WfwService and waits
 * until its wifi service is set. It then enables VoiceAnalysisManager and registers its analysis
 * listeners. report() pushes JSON straight into every registered report listener, as if the
 * service had emitted it. zebraRun() starts the SDK, waits for a finished sync and returns the
 * test-result bodies the gateway received, joined for searching.
 */
package com.cyletra.cape_sdk.utils.analysis

import com.cyletra.cape_sdk.DeviceRule
import com.cyletra.cape_sdk.data.database.DatabaseHelper
import com.cyletra.cape_sdk.provision
import com.cyletra.cape_sdk.utils.analysis.voice.VoiceAnalysisManager
import com.cyletra.cape_sdk.utils.initializeSdk
import com.cyletra.cape_sdk.utils.startSDK
import com.cyletra.cape_sdk.waitFor
import com.cyletra.cape_sdk.wfw.WfwService
import com.zebra.wfwsupportlib.event.AnalysisReports
import com.zebra.wfwsupportlib.event.WFWGenericEvent
import com.zebra.wfwsupportlib.service.WFWSupportService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WFW analysis reports, behind the licence check the stand-in service always refuses. */
@RunWith(RobolectricTestRunner::class)
class AnalysisTest {
    @get:Rule val device = DeviceRule()
    private lateinit var wfw: WFWSupportService

    @Before
    fun bindTheWfwServiceAndListenAsIfLicensed() {
        wfw = device.zebraDevice()
        provision(device.context, device.gateway.provisioningData())
        initializeSdk(device.context)
        WfwService.getInstance(device.context).startWfwService()
        // Blocks until startWfwService has set wfwWifiService, so listener registration below runs
        // after binding.
        waitFor { WfwService.getInstance(device.context).wfwWifiService != null }
        // isEnabled is set before registerAnalysisListeners is called on the same instance.
        VoiceAnalysisManager.getInstance(device.context).apply { isEnabled = true }.registerAnalysisListeners()
    }

    private fun report(json: String) =
        wfw.reportListeners.forEach { it.onEvent(1, WFWGenericEvent(AnalysisReports(json))) }

    private fun zebraRun(): String {
        startSDK(device.context)
        // A lastSyncTime above zero marks a finished SDK cycle, so the test-result bodies read
        // after it include that cycle's uploads.
        waitFor { device.prefs.lastSyncTime > 0 }
        return device.gateway.received("test-result").joinToString()
    }

    @Test
    fun aFailedRoamIsTriagedInPythonStoredAndReportedAsAResultAndAnIssue() {
        // A ROAM warning followed by a ROAM error with a reason code. The pair must end up as one
        // stored roam event, a ZEBRA_ROAMING_ANALYSIS result and a ZEBRA_ROAM_FAILED issue.
        report("""{"severity":"WARNING","wlanCode":610,"eventDate":"2026_12_17","timeStamp":"08:00:00:000","analysisName":"ROAM"}""")
        report("""{"severity":"ERROR","wlanCode":612,"eventDate":"2026_12_17","timeStamp":"08:00:01:000","analysisName":"ROAM","reasonscodes":[{"reasoncode":3}]}""")
        assertEquals(1, DatabaseHelper.getDbInstance().retrieveRoamEvents().size)
        assertTrue(zebraRun().contains("ZEBRA_ROAMING_ANALYSIS"))
        assertTrue(device.gateway.received("issue").joinToString().contains("\"code\":\"ZEBRA_ROAM_FAILED\""))
    }

    @Test
    fun aVoiceReportBecomesAVoiceAnalysisResult() {
        // A single VOICE report with a parameter list stores one voice event, which the next cycle
        // sends as a ZEBRA_VOICE_ANALYSIS result.
        report("""{"severity":"INFO","wlanCode":638,"eventDate":"2026_12_17","timeStamp":"08:00:00:000","analysisName":"VOICE","paramlist":[{"Key":"Avg RSSI","Value":"-50 dBm"}]}""")
        assertEquals(1, DatabaseHelper.getDbInstance().retrieveVoiceEvents().size)
        assertTrue(zebraRun().contains("ZEBRA_VOICE_ANALYSIS"))
    }
}
