/*
 * Reads the current Wi-Fi connection from the system WifiManager and packs it into SDK model
 * objects: SSID, interface, DHCP addresses, link fields, scan results and stats. One process-wide
 * helper is created lazily by getInstance(context). Each property asks WifiManager again on every
 * read, so values reflect the moment of the call and nothing is cached but the manager. Companion
 * helpers turn WifiManager's packed int IPv4 addresses into InetAddress or text, strip quotes from
 * SSIDs and map frequencies to channel numbers for the getters.
 */
package com.cyletra.cape_sdk

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import com.cyletra.cape_sdk.models.Context.DhcpFields
import com.cyletra.cape_sdk.models.Context.InterfaceFields
import com.cyletra.cape_sdk.models.Context.WifiFields
import com.cyletra.cape_sdk.models.extras.ApScanExtra
import com.cyletra.cape_sdk.models.extras.MonitoredWifiStatsExtra
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.net.UnknownHostException
import java.util.Optional
import timber.log.Timber

/**
 * Only the WifiManager taken from the given context is kept in a field; the context itself is not
 * stored.
 */
class WifiHelper(context: Context) {

    private val wifiManager: WifiManager =
        context.getSystemService(Context.WIFI_SERVICE) as WifiManager

    val currentSSID: Optional<String>
        get() {
            val connectionInfo = wifiManager.connectionInfo
            if (connectionInfo != null) {
                // decodeSSID throws for an SSID without surrounding quotes, and here, unlike in
                // wifiFields, that exception reaches the caller.
                return Optional.of(decodeSSID(connectionInfo.ssid))
            } else {
                Timber.tag(TAG)
                    .w("No Wifi connection info available, not connected to Wifi")
                return Optional.empty()
            }
        }

    val hidden: Boolean
        get() = wifiManager.connectionInfo.hiddenSSID

    /**
     * Finds the network interface that owns the connection's IPv4 address and returns its display
     * name. Returns null, with a log line, when the lookup throws SocketException or finds no
     * match.
     */
    private val interfaceName: String?
        @SuppressLint("HardwareIds", "MissingPermission")
        get() {
            val connectionInfo = wifiManager.connectionInfo
            val address = intToInetAddress(connectionInfo!!.ipAddress)
            var networkInterface: NetworkInterface? = null
            try {
                networkInterface = NetworkInterface.getByInetAddress(address)
            } catch (e: SocketException) {
                Timber.tag(TAG)
                    .w(e, "Error finding interface by address")
            }

            var intfName: String? = null

            if (networkInterface != null) {
                intfName = networkInterface.displayName
            } else {
                Timber.tag(TAG)
                    .w("Unable to find interface for address: %s", address)
            }

            return intfName
        }

    val interfaceFields: InterfaceFields
        @SuppressLint("HardwareIds", "MissingPermission", "SuspiciousIndentation")
        get() {
            // The name may be null when no interface matched; the type is always the constant
            // "wifi".
            return InterfaceFields(interfaceName, INTERFACE_TYPE)
        }

    val dhcpFields: DhcpFields
        get() {
            val dhcpInfo = wifiManager.dhcpInfo
            // Every address goes through intToHostAddress, so a field WifiManager reports as 0,
            // such as an unset second DNS server, becomes null instead of 0.0.0.0.
            return DhcpFields(
                intToHostAddress(dhcpInfo.ipAddress),
                intToHostAddress(dhcpInfo.serverAddress),
                intToHostAddress(dhcpInfo.gateway),
                intToHostAddress(dhcpInfo.dns1),
                intToHostAddress(dhcpInfo.dns2)
            )
        }

    val wifiFields: WifiFields
        get() {
            val connectionInfo = wifiManager.connectionInfo

            var ssid: String
            // decodeSSID rejects every unquoted SSID, including the unknown-ssid placeholder
            // itself, so the catch stores SSID_UNKNOWN and the other fields are still built.
            try {
                ssid = decodeSSID(connectionInfo.ssid)

            } catch (e: UnsupportedOperationException) {
                Timber.e("error getting ssid")
                ssid = SSID_UNKNOWN

            }

            // Frequency is in MHz: 2437 gives channel 6 and 5180 gives channel 36.
            val channel = ieee80211FrequencyToChannel(connectionInfo.frequency).toString()
            // Sent as GHz text: 2437 MHz becomes "2.437".
            val freq = (connectionInfo.frequency / 1000.0).toString()

            return WifiFields(
                ssid,
                channel,
                freq,
                connectionInfo.bssid,
                connectionInfo.linkSpeed.toString(),
                connectionInfo.rssi
            )
        }

    val apScanResults: ApScanExtra
        get() {
            // Wraps the results WifiManager already holds; no new scan is started here.
            val scanResults = wifiManager.scanResults
            return ApScanExtra.fromScanResults(scanResults)
        }

    val fakeMonitoredStats: MonitoredWifiStatsExtra
        get() {
            val connInfo = wifiManager.connectionInfo
            return MonitoredWifiStatsExtra.fakeFromWifiInfo(connInfo)
        }

    companion object {

        private const val TAG = "WifiHelper"
        private const val SSID_UNKNOWN = "<unknown ssid>"
        private const val INTERFACE_TYPE = "wifi"
        /**
         * Volatile so that a thread reading instance outside the lock sees a fully built helper in
         * the double-checked getInstance below.
         */
        @Volatile
        private var instance: WifiHelper? = null

        @JvmStatic
        fun getInstance(context: Context): WifiHelper {
            // The first check skips the lock once the helper exists; the second, inside the lock,
            // stops two racing threads from both constructing it. Only the first caller's context
            // is used, and later contexts are ignored.
            return instance ?: synchronized(this) {
                instance ?: WifiHelper(context).also { instance = it }
            }
        }

        /**
         * Returns null until getInstance(context) has run at least once; it never creates the
         * helper.
         */
        fun getInstance() : WifiHelper? {
            return instance
        }

        private fun intToHostAddress(hostAddress: Int): String? {
            if (hostAddress == 0) {
                return null
            }

            return intToInetAddress(hostAddress).hostAddress
        }

        private fun intToInetAddress(hostAddress: Int): InetAddress {
            // The least significant byte becomes the first octet: 0x0100A8C0 gives bytes C0, A8,
            // 00, 01, that is 192.168.0.1.
            val addressBytes =
                byteArrayOf((0xff and hostAddress).toByte(), (0xff and (hostAddress shr 8)).toByte(), (0xff and (hostAddress shr 16)).toByte(), (0xff and (hostAddress shr 24)).toByte())

            try {
                return InetAddress.getByAddress(addressBytes)
            } catch (e: UnknownHostException) {

                // Four bytes is a valid IPv4 length for getByAddress, so this branch is not
                // expected to run; if it does, it surfaces as an AssertionError rather than a
                // null.
                throw AssertionError()
            }

        }

        private fun decodeSSID(ssid: String): String {
            // FIXME: Not an exhaustive list of cases: ssid may be encoding in something that is not UTF-8
            if (ssid == SSID_UNKNOWN) {
                Timber.tag(TAG).w("Unknown ssid, Please check permissions are granted")
            }
            // Only a quoted name is decoded: Home wrapped in double quotes becomes Home. The
            // unknown placeholder has no quotes, so it is logged above and then thrown here.
            if (!ssid.startsWith("\"") || !ssid.endsWith("\"")) {
                throw UnsupportedOperationException("Non UTF-8 SSIDs are not supported yet.")
            }
            return ssid.substring(1, ssid.length - 1)
        }

        /**
         * Convert frequency to channel ID.
         */
        private fun ieee80211FrequencyToChannel(freq: Int): Int {
            // Worked cases: 2484 gives 14, 2412 gives 1, 4920 gives 184 via the 4000 offset, 5180
            // gives 36, and 60480 gives 2. A value above 45000 that lies outside 58320..64800
            // gives 0.
            return if (freq == 2484) {
                14
            } else if (freq < 2484) {
                (freq - 2407) / 5
            } else if (freq in 4910..4980) {
                (freq - 4000) / 5
            } else if (freq <= 45000) { /* DMG band lower limit */

                (freq - 5000) / 5
            } else if (freq >= 58320 && freq <= 64800) {
                (freq - 56160) / 2160
            } else {
                0
            }
        }
    }
}
