/*
 * Collects network and power state into one object whose nested groups Jackson flattens into the
 * parent JSON. Wi-Fi values are read from the WifiHelper instance when the object is built, not
 * taken from the wifiFields argument.
 */
package com.cyletra.cape_sdk.models

import com.cyletra.cape_sdk.WifiHelper
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonUnwrapped
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class Context(
    @field:JsonUnwrapped(prefix = "interface_")
    val interfaceFields: InterfaceFields,
    val networkKey: String,
    @field:JsonUnwrapped
    @get:JsonProperty("dhcp_fields")
    val dhcpFields: DhcpFields,
    wifiFields: WifiFields,
    @JsonUnwrapped
    @get:JsonProperty
    val androidFields: AndroidFields
) {
    /**
     * Copies networkKey, so the same value is written under both network_key and ssid_key.
     */
    val ssidKey: String = networkKey

    /**
     * Ignores the wifiFields constructor argument. The !! throws NullPointerException if
     * WifiHelper.getInstance() returns null. Its keys get a wifi_ prefix, for example wifi_ssid.
     */
    @JvmField
    @JsonUnwrapped(prefix = "wifi_")
    val wifiFields: WifiFields = WifiHelper.getInstance()!!.wifiFields

    /**
     * With the interface_ prefix from the parent, these become interface_name and interface_type.
     */
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    class InterfaceFields(
        val name: String?,
        val type: String
    )

    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    class DhcpFields(
        val ipAddress: String?,
        val dhcpServer: String?,
        val gateway: String?,
        val primaryDns: String?,
        val secondaryDns: String?
    )

    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    class WifiFields(
        val ssid: String,
        private val channel: String,
        private val frequency: String,
        val apMac: String?,
        private val bitRate: String,
        private val signalLevel: Int
    )

    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    class AndroidFields(
        val isDeviceIdleMode: Boolean?,
        val isInteractive: Boolean?,
        val isPowerSaveMode: Boolean?
    )
}
