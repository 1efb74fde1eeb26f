/*
 * Supplies the Dns test with the primary DNS server, read from wifiHelper's DHCP fields on each
 * access.
 */
package com.cyletra.cape_sdk.testing.tests

import android.content.Context
import com.cyletra.cape_sdk.WifiHelper

class PrimaryDns(override val wifiHelper: WifiHelper, override val context: Context) : Dns() {
    override val dnsServer: String?
        get() = wifiHelper.dhcpFields.primaryDns
}
