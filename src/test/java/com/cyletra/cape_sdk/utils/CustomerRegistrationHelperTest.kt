/*
 * Provisioning tests. Data from the gateway stores the customer uid, name and dash group, a
 * 128-character token and a non-empty device uid. Data the app's Fernet key can't decrypt, or data
 * naming an unknown customer, stores nothing. configureDevice sends a name once and skips a repeat
 * of the same name.
 */
package com.cyletra.cape_sdk.utils

import com.cyletra.cape_sdk.DeviceRule
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.models.DeviceConfigurationRequest
import com.cyletra.cape_sdk.provision
import com.cyletra.cape_sdk.waitFor
import com.macasaet.fernet.Key
import com.macasaet.fernet.Token
import gateway.DeviceGateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CustomerRegistrationHelperTest {
    @get:Rule val device = DeviceRule()
    /**
     * A getter, not a stored field, so each use calls getInstance with the rule's current context.
     */
    private val prefs get() = AppPreferencesManager.getInstance(device.context)

    @Test
    fun provisioningStoresTheTokenUidAndCustomer() {
        assertTrue(provision(device.context, device.gateway.provisioningData()))
        assertEquals(DeviceGateway.CUSTOMER_UID, prefs.customerUid)
        assertEquals(DeviceGateway.CUSTOMER_NAME, prefs.customerName)
        assertEquals(DeviceGateway.DASH_GROUP_UID, prefs.dashGroupUid)
        assertEquals(128, prefs.deviceAccessToken.length)
        assertTrue(prefs.deviceUid.isNotEmpty())
    }

    @Test
    fun dataTheKeyCannotOpenOrAnUnknownCustomerStoresNothing() {
        // Encrypted under a freshly generated key, so the app's FERNET_KEY cannot open it and
        // provision returns false.
        val foreign = Token.generate(Key.generateKey(), """{"customer_uid": "c", "provision_token": "t"}""").serialise()
        assertFalse(provision(device.context, foreign))
        // Encrypted with the app's own key and a valid provision token, so it decrypts and is
        // posted. The gateway answers the unknown customer with 403, and nothing is saved.
        val unknownCustomer = Token.generate(Key(device.context.getString(com.cyletra.cape_sdk.R.string.FERNET_KEY)),
            """{"customer_uid": "nobody", "provision_token": "${DeviceGateway.PROVISION_TOKEN}"}""").serialise()
        assertFalse(provision(device.context, unknownCustomer))
        assertTrue(device.gateway.requests.contains("POST /provision-zebra-device -> 403"))
        assertNull(prefs.deviceAccessToken)
        assertNull(prefs.customerUid)
    }

    @Test
    fun theDeviceNameIsSentOnceForTheSameName() {
        provision(device.context, device.gateway.provisioningData())
        val helper = DeviceConfigurationHelper(device.context)
        val request = DeviceConfigurationRequest("Front desk", DeviceGateway.DASH_GROUP_UID, null)
        helper.configureDevice(prefs.deviceUid, request)
        waitFor { prefs.lastDeviceName == "Front desk" }
        // Sends the same request again. The 300 ms sleep gives any second send time to reach the
        // gateway, so the one-element list below would catch a duplicate.
        helper.configureDevice(prefs.deviceUid, request)
        Thread.sleep(300)
        // The request's null third field does not appear in the expected body, which holds only
        // device_name and dash_group_uid.
        assertEquals(listOf("""{"device_name":"Front desk","dash_group_uid":"${DeviceGateway.DASH_GROUP_UID}"}"""),
            device.gateway.received("configure-device"))
        assertEquals("Front desk", prefs.deviceName)
    }
}
