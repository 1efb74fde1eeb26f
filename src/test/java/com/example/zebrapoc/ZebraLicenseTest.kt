package com.example.zebrapoc

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.cyletra.cape_sdk.DeviceRule
import com.cyletra.cape_sdk.models.LicenseState
import com.cyletra.cape_sdk.utils.analysis.voice.VoiceAnalysisManager
import com.cyletra.cape_sdk.wfw.WfwService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * On a Zebra device the app binds the WFW support service, which always refuses the licence. The
 * app asks eleven times a minute apart before it reports no licence, so this test takes about ten
 * minutes.
 */
@RunWith(RobolectricTestRunner::class)
class ZebraLicenseTest {
    @get:Rule val device = DeviceRule()

    @Test
    fun theLicenseCardShowsNoLicenseAndAnalysisDoesNotStart() {
        val wfw = device.zebraDevice()
        WfwService.getInstance(device.context).startWfwService()   // as CapeApp does at start
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(device.context, MainActivity::class.java)).setup().get()
        val card = activity.findViewById<android.view.View>(R.id.licenseCard).findViewById<TextView>(R.id.tvStatus)
        val status = WfwService.getInstance(device.context).licenseStatus
        val end = System.currentTimeMillis() + 12 * 60_000
        while (status.value != LicenseState.NoLicenseFound && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(1000)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LicenseState.NoLicenseFound, status.value)
        assertEquals(activity.getString(R.string.no_license), card.text)
        assertTrue(WfwService.getInstance(device.context).connected)
        assertFalse(VoiceAnalysisManager.getInstance(device.context).isEnabled)
        assertTrue(wfw.reportListeners.isEmpty())
    }
}
