/*
 * Provisions the device from the gateway's data, runs a floor map download and checks what it
 * leaves behind. When the connected AP has a floor map, floormap.xml appears under Documents/aruba
 * and its BSSID becomes the RTT BSSID. When the test connects to another BSSID first, no file is
 * written. download() must follow provisioning, because the Settings it builds read the customer
 * uid, device uid and access token from prefs.
 */
package com.cyletra.cape_sdk.file_management

import android.os.Environment
import android.os.Looper
import com.cyletra.cape_sdk.DeviceRule
import com.cyletra.cape_sdk.RttBssidProvider
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.provision
import com.cyletra.cape_sdk.waitFor
import gateway.DeviceGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FloorMapDownloaderTest {
    @get:Rule val device = DeviceRule()
    private val floorMap = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/aruba"), "floormap.xml")

    /**
     * Deletes any earlier floormap.xml after provisioning, so a file found later can only come
     * from this download.
     */
    private fun download() {
        provision(device.context, device.gateway.provisioningData())
        floorMap.delete()
        val settings = BaseModel.Settings(device.prefs.customerUid, device.prefs.deviceUid, device.prefs.deviceAccessToken)
        FloorMapDownloader(device.context, WifiHelper.getInstance(device.context), device.prefs, settings).downloadFloorMap()
        // Waits until the gateway has logged a floormap request. The looper idle after it then
        // runs anything the download posted to the main thread before the assertions run.
        waitFor { device.gateway.requests.any { it.contains("/floormap -> ") } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theConnectedApsFloorMapIsSavedAndItsApsGivenToRtt() {
        download()
        waitFor { floorMap.exists() }
        // Reports the floor map's BSSID as scanned with RTT. rttBssid() should then pick it, which
        // it can only do from the saved map's APs.
        RttBssidProvider.addScannedBssidWithRtt(listOf(DeviceGateway.FLOOR_MAP_BSSID))
        waitFor { RttBssidProvider.rttBssid() != null }
        assertEquals(DeviceGateway.FLOOR_MAP_BSSID, RttBssidProvider.rttBssid())
    }

    @Test
    fun anApWithoutFloorMapLeavesNoFile() {
        // Connects to a different BSSID before downloading. The gateway still gets a floormap
        // request, but no file may appear.
        device.connectWifi("02:00:00:00:0b:02")
        download()
        assertFalse(floorMap.exists())
    }
}
