/*
 * Checks the SDK's local storage: preferences read back after saving, test results and issues pass
 * through TestStore and DatabaseHelper and are gone once deleted, and stored field text does not
 * depend on the default locale. DeviceRule supplies the Wi-Fi and system state that WifiHelper and
 * SystemHelper read.
 */
package com.cyletra.cape_sdk.data

import com.cyletra.cape_sdk.DeviceRule
import com.cyletra.cape_sdk.SystemHelper
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.data.database.DatabaseHelper
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.enums.UploadStatus
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.Context
import com.cyletra.cape_sdk.models.Issue
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.testing.TestStore
import com.cyletra.cape_sdk.testing.triage.IssueCode
import android.net.wifi.WifiManager
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.extras.ApScanExtra
import com.cyletra.cape_sdk.testing.triage.CheckResult
import com.cyletra.cape_sdk.utils.Jackson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.Instant
import java.net.InetAddress
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    @get:Rule val device = DeviceRule()

    @Test
    fun preferencesRoundTripThroughTheEncryptedStore() {
        val prefs = AppPreferencesManager.getInstance(device.context)
        prefs.saveDeviceUid("uid-1")
        prefs.saveCycleDelay(90)
        prefs.saveWakeLockFeature(true)
        assertEquals("uid-1", prefs.deviceUid)
        // cycleDelay reads back as a Long, so the expected value is 90L; an Int 90 would be boxed
        // as Integer and not equal the Long.
        assertEquals(90L, prefs.cycleDelay)
        assertTrue(prefs.isWakeLockEnabled)
        // Never saved in this test, so the getter returns null, not an empty string.
        assertNull(prefs.customerName)
    }

    @Test
    fun testResultsAndIssuesAreSavedReadBackAndDeleted() {
        val wifi = WifiHelper.getInstance(device.context)
        val system = SystemHelper.initialize(device.context)
        // The common block built from live WifiHelper and SystemHelper fields plus fixed settings
        // values.
        val common = BaseModel.Common(
            Context(wifi.interfaceFields, "standin-ssid", wifi.dhcpFields, wifi.wifiFields, system.getAndroidContext()),
            BaseModel.Settings("android", "uid-1", "token"), "", null, null
        )
        val result = TestResult.DeviceGatewayConnectivity(common, TestResult.Status.succeeded())
        TestStore.saveTestToDb(result)
        // Only this result is queued for upload, and removeTestsFromDb then empties the queue.
        assertEquals(listOf(result.testUuid), TestStore.retrieveDefaultTestsToUpload().map { it.testUuid })
        TestStore.removeTestsFromDb(listOf(result))
        assertTrue(TestStore.retrieveDefaultTestsToUpload().isEmpty())

        val db = DatabaseHelper.getDbInstance()
        val issue = Issue.newConfirmed(common, IssueCode.EXTERNAL_HTTP_TIMEOUT, "web", null)
        // Issues are saved per service as a code-to-issue map and read back by service plus code
        // name, while deleteIssue takes only the service.
        db.saveIssue("web", mapOf(IssueCode.EXTERNAL_HTTP_TIMEOUT to issue), IssueCode.EXTERNAL_HTTP_TIMEOUT.name, UploadStatus.NOT_UPLOADED)
        assertEquals(Issue.Status.CONFIRMED, db.retrieveIssue("web", IssueCode.EXTERNAL_HTTP_TIMEOUT.name)!![IssueCode.EXTERNAL_HTTP_TIMEOUT]!!.status)
        db.deleteIssue("web")
        assertNull(db.retrieveIssue("web", IssueCode.EXTERNAL_HTTP_TIMEOUT.name))
    }

    @Test
    fun storedFieldsDoNotDependOnTheDeviceLocaleOrAddress() {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("tr-TR"))
        try {
            assertTrue(Jackson.toJson(FarshotError.Dns.DNSLookupFailed(Throwable()))!!.contains("\"slug\":\"DNS_DNSLOOKUP_FAILED\""))
            assertEquals("info", CheckResult.Status.INFO.toString())
        } finally {
            Locale.setDefault(locale)
        }
        // occurrences equal within a second hash alike, so a set holds one
        val second = Instant.ofEpochSecond(1_000)
        // Same RSSI, 300 ms apart within one epoch second, so the set keeps one.
        assertEquals(1, setOf(ApScanExtra.Ap.Occurrence(-50, second), ApScanExtra.Ap.Occurrence(-50, second.plusMillis(300))).size)
        // associated but without an address yet: no interface name
        shadowOf(device.context.getSystemService(WifiManager::class.java).connectionInfo).setInetAddress(InetAddress.getByName("0.0.0.0"))
        assertNull(WifiHelper.getInstance(device.context).interfaceFields.name)
    }
}
