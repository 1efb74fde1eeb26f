/*
 * The rule starts with permissions not granted. launchAndAnswer launches MainActivity, runs an
 * optional hook, clicks a button in the latest dialog and idles the main looper. Declining shows
 * mcvEnablePermissions and hides scrollContainer. The status cards appear only once the
 * permissions are granted, whether before accepting or through a later request result; an empty
 * result changes nothing.
 */
package com.example.zebrapoc

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.cyletra.cape_sdk.CapeSDK
import com.cyletra.cape_sdk.DeviceRule
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

/** Launch with the permissions not yet granted: the rationale dialog comes first. */
@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
    @get:Rule val device = DeviceRule(grantPermissions = false)

    /**
     * beforeAnswer runs while the dialog is showing but before the click, so grants made there are
     * in place when the button's handler runs.
     */
    private fun launchAndAnswer(button: Int, beforeAnswer: () -> Unit = {}): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(device.context, MainActivity::class.java)).setup().get()
        beforeAnswer()
        ShadowDialog.getLatestDialog().findViewById<MaterialButton>(button).performClick()
        // Runs whatever the click posted to the main looper before the caller checks visibility.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun decliningTheRationaleShowsTheEnablePermissionsCard() {
        val activity = launchAndAnswer(R.id.btnDecline)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mcvEnablePermissions).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.scrollContainer).visibility)
    }

    @Test
    fun aBackgroundLocationGrantShowsTheStatusCardsAndAnInterruptedRequestChangesNothing() {
        ShadowEnvironment.addExternalDir("sdcard")
        val activity = launchAndAnswer(R.id.btnDecline)
        // Empty permission and result arrays, as when a request is interrupted; the
        // enable-permissions card must stay visible.
        activity.onRequestPermissionsResult(2, emptyArray(), IntArray(0))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mcvEnablePermissions).visibility)
        // Grants every CapeSDK permission, then reports a granted background-location result under
        // the same request code. After idling, the status cards replace the enable-permissions
        // card.
        shadowOf(device.context).grantPermissions(*CapeSDK.PERMISSIONS.toTypedArray())
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scrollContainer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mcvEnablePermissions).visibility)
    }

    @Test
    fun acceptingRequestsThePermissionsAndOnceGrantedShowsTheStatusCards() {
        val activity = launchAndAnswer(R.id.btnAccept) {
            // the user grants them in the system dialog
            shadowOf(device.context).grantPermissions(*CapeSDK.PERMISSIONS.toTypedArray())
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.scrollContainer).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mcvEnablePermissions).visibility)
    }
}
