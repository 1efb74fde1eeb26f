package com.example.zebrapoc

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.cyletra.cape_sdk.DeviceRule
import com.macasaet.fernet.Key
import com.macasaet.fernet.Token
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** On its own: provisioning that other tests leave running would write into this test's store. */
@RunWith(RobolectricTestRunner::class)
class ForeignProvisioningLinkTest {
    @get:Rule val device = DeviceRule()

    @Test
    fun aLinkTheKeyCannotOpenProvisionsNothing() {
        val foreign = Token.generate(Key.generateKey(), """{"customer_uid": "c", "provision_token": "t"}""").serialise()
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("uxi://main?encrypted=$foreign")).setClass(device.context, MainActivity::class.java)).setup()
        // Ten rounds of main-looper idling with 100 ms sleeps, about one second in all, give
        // background work time to post back. Any provisioning attempt would have shown up by then.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        assertNull(device.prefs.deviceAccessToken)
        // Checks the gateway log too, not only prefs, so the link must be rejected before any
        // provisioning request is sent.
        assertTrue(device.gateway.requests.none { it.contains("provision") })
    }
}
