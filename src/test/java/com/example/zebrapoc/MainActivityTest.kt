/*
 * UI tests of MainActivity driven through Robolectric. launch() makes any intent explicit for
 * MainActivity, and the helpers read a card's status and detail rows from InfoCardBinding.
 * assertProvisioned waits for a dialog and a running SDK worker, then checks the well-done title,
 * a connected API card, dashboard access with the customer name, and a hidden link button.
 * Provisioning is tried by link, DataWedge intent, camera scan and managed configuration; other
 * tests cover the status cards, refresh and help, and DataWedge profile creation.
 */
package com.example.zebrapoc

import android.app.Activity
import android.content.Intent
import android.content.RestrictionsManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.cyletra.cape_sdk.CapeSDK
import com.cyletra.cape_sdk.DeviceRule
import com.cyletra.cape_sdk.waitFor
import com.example.zebrapoc.databinding.InfoCardBinding
import gateway.DeviceGateway
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val device = DeviceRule()

    /**
     * setClass keeps the intent's action and data but targets MainActivity. setup() drives the
     * activity through create, start and resume before returning.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(device.context, MainActivity::class.java)).setup()

    private val InfoCardBinding.status get() = tvStatus.text.toString()

    /**
     * Joins each row's TextView texts with ", " and then the rows the same way, skipping children
     * that are not TextViews. For example, rows (A, 1) and (B, 2) give "A, 1, B, 2".
     */
    private fun InfoCardBinding.details() = (0 until llDetailInformation.childCount).joinToString {
        val row = llDetailInformation.getChildAt(it) as android.view.ViewGroup
        (0 until row.childCount).mapNotNull { i -> (row.getChildAt(i) as? TextView)?.text }.joinToString()
    }

    /**
     * Binds to the first child of android.R.id.content, the root that setContentView inserted, so
     * the binding points at the running activity's views.
     */
    private fun binding(activity: Activity) = com.example.zebrapoc.databinding.ActivityMainBinding.bind(
        activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0))

    private fun assertProvisioned(activity: Activity) {
        // Waits for both a dialog and a running SDK worker. runBlocking lets the waitFor lambda
        // call sdkWorkerRunning from outside a coroutine.
        waitFor { ShadowDialog.getLatestDialog() != null && runBlocking { CapeSDK.sdkWorkerRunning(device.context) } }
        assertEquals(activity.getString(R.string.well_done_title),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvTitle).text)
        val cards = binding(activity)
        // The API card updates after the dialog appears, so its status is awaited before the
        // assertions.
        waitFor { cards.apiCard.status == activity.getString(R.string.connected) }
        assertEquals(activity.getString(R.string.yes), cards.dashboardAccessCard.status)
        assertTrue(cards.dashboardAccessCard.details().contains(DeviceGateway.CUSTOMER_NAME))
        assertEquals(activity.getString(R.string.connected), cards.apiCard.status)
        assertFalse(cards.btnLinkToDashboard.isShown)
    }

    @Test
    fun launchShowsTheStatusCards() {
        // Saves a last sync five minutes back, which the cycle text must render as "5 minute(s)".
        device.prefs.saveLastSyncTime(System.currentTimeMillis() - 5 * 60_000)
        val activity = launch().get()
        val cards = binding(activity)
        waitFor { cards.versionCard.status == activity.getString(R.string.up_to_date) }
        assertEquals(activity.getString(R.string.connected), cards.wifiCard.status)
        assertEquals(DeviceRule.SSID, cards.wifiCard.details())
        assertEquals(activity.getString(R.string.all_permission_granted), cards.permissionCard.status)
        assertEquals(activity.getString(R.string.up_to_date), cards.versionCard.status)
        assertTrue(cards.cellCard.tvTitle.text.isNotEmpty())
        assertEquals(activity.getString(R.string.last_test_cycle, "5 minute(s)"), cards.tvCycleSync.text)
        assertEquals(View.VISIBLE, cards.noticeCard.visibility)
        assertTrue(cards.btnLinkToDashboard.isShown)
    }

    @Test
    fun theCardsShowWithoutADeviceNameSettingOrACustomerName() {
        // Clears the global device name and fills prefs with a uid, customer and 128-character
        // token but no customer name. The cards must still render, and the cell card title must
        // contain Build.MODEL.
        Settings.Global.putString(device.context.contentResolver, Settings.Global.DEVICE_NAME, null)
        device.prefs.run { saveDeviceUid("uid-1"); saveCustomerUid("customer-1"); saveDeviceAccessToken("ab".repeat(64)) }
        val activity = launch().get()
        val cards = binding(activity)
        assertEquals(activity.getString(R.string.yes), cards.dashboardAccessCard.status)
        assertTrue(cards.cellCard.tvTitle.text.contains(Build.MODEL))
    }

    @Test
    fun theProvisioningLinkProvisionsTheDeviceAndStartsTheSdk() {
        assertProvisioned(launch(Intent(Intent.ACTION_VIEW, Uri.parse(device.gateway.provisioningLink()))).get())
    }

    @Test
    fun aDataWedgeScanProvisionsTheDevice() {
        val controller = launch()
        // newIntent delivers the scan to the already running activity, with the link under the
        // DataWedge extra key taken from resources.
        controller.newIntent(Intent(device.context.getString(R.string.activity_intent_filter_action))
            .putExtra(device.context.getString(R.string.datawedge_intent_key_data), device.gateway.provisioningLink()))
        assertProvisioned(controller.get())
    }

    @Test
    fun aCameraScanProvisionsTheDevice() {
        // Turns on the camera feature so the link button starts a scan for a result. The test then
        // answers that request with the link under SCAN_RESULT.
        shadowOf(device.context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val activity = launch().get()
        binding(activity).btnLinkToDashboard.performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", device.gateway.provisioningLink()))
        assertProvisioned(activity)
    }

    @Test
    fun aManagedConfigurationTokenProvisionsAtLaunch() {
        val token = device.gateway.provisioningData()
        // Supplies the token as a managed configuration through RestrictionsManager. Launch must
        // provision from it and keep it as provisioningToken.
        shadowOf(device.context.getSystemService(RestrictionsManager::class.java))
            .setApplicationRestrictions(Bundle().apply { putString("provisioning_token", token) })
        assertProvisioned(launch().get())
        assertEquals(token, device.prefs.provisioningToken)
    }

    @Test
    fun syncRebuildsTheCardsAndHelpOpensTheHelpDialog() {
        val activity = launch().get()
        val cards = binding(activity)
        // Blanks the status first, so the waitFor after refresh can only pass once the card has
        // been rebuilt.
        cards.wifiCard.tvStatus.text = ""
        cards.btnRefresh.performClick()
        waitFor { cards.wifiCard.status.isNotEmpty() }
        assertEquals(activity.getString(R.string.connected), cards.wifiCard.status)
        shadowOf(activity).clickMenuItem(R.id.showcaseHelp)
        assertEquals(activity.getString(R.string.help_title), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvTitle).text)
    }

    @Test
    fun onAZebraDeviceLaunchCreatesTheDataWedgeProfile() {
        device.zebraDevice()
        launch()
        val dataWedge = shadowOf(device.context).broadcastIntents.filter { it.action == "com.symbol.datawedge.api.ACTION" }
        // Expects four DataWedge API broadcasts: the first creates the profile and the remaining
        // three set its config.
        assertEquals(4, dataWedge.size)
        assertTrue(dataWedge[0].hasExtra("com.symbol.datawedge.api.CREATE_PROFILE"))
        assertTrue(dataWedge.drop(1).all { it.hasExtra("com.symbol.datawedge.api.SET_CONFIG") })
    }
}
