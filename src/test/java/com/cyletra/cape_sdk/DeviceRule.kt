/*
 * A JUnit rule that prepares the device state a test needs in before() and clears it in after().
 * before() sets identity settings, connects Wi-Fi to SSID through connectWifi, posts a charging
 * battery state, grants permissions unless grantPermissions is false, and starts DeviceGateway
 * last; tests reach it through gateway. Tests then call startSdkCycle to provision and run the
 * SDK, connectWifi again to switch networks, networkUp to replay a network arrival, and
 * zebraDevice for that manufacturer's setup. The companion init points minidns at the gateway's
 * DNS address once per class load.
 */
package com.cyletra.cape_sdk

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.RestrictionsManager
import android.os.Bundle
import com.zebra.wfwsupportlib.service.WFWSupportService
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import android.os.BatteryManager
import androidx.work.WorkManager
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.utils.initializeSdk
import com.cyletra.cape_sdk.utils.startSDK
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.provider.Settings
import gateway.DeviceGateway
import org.junit.rules.ExternalResource
import org.minidns.DnsClient
import org.minidns.dnsserverlookup.AbstractDnsServerLookupMechanism
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Plays the device for a test: Wi-Fi connected to the stand-in gateway's SSID on loopback, its DHCP
 * DNS server the gateway's responder, permissions granted, and the stand-in gateway running.
 */
class DeviceRule(private val grantPermissions: Boolean = true) : ExternalResource() {
    val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Set in before(), so reading it before the rule has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gateway: DeviceGateway
    /**
     * Fetches AppPreferencesManager again on every read instead of caching it.
     */
    val prefs get() = AppPreferencesManager.getInstance(context)

    override fun before() {
        // Fixed identity values, so each run reports the same device id and name.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5ec0de5ec0de0001")
        Settings.Global.putString(context.contentResolver, Settings.Global.DEVICE_NAME, "Stand-in device")
        // An empty bundle means no managed provisioning token; ReceiversTest replaces it with one
        // that holds provisioning_token to take the boot provisioning path.
        shadowOf(context.getSystemService(RestrictionsManager::class.java)).setApplicationRestrictions(Bundle())
        connectWifi(DeviceGateway.FLOOR_MAP_BSSID)
        // Sticky, so a registerReceiver call with a null receiver returns it at once: level 80 of
        // scale 100 is 80 %, plugged into AC and charging.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        if (grantPermissions) {
            // CAMERA is granted on top of the SDK's own permission list.
            shadowOf(context).grantPermissions(*(CapeSDK.PERMISSIONS + Manifest.permission.CAMERA).toTypedArray())
        }
        // Started after Wi-Fi and permissions are in place, with the app's own BASE_URL and
        // FERNET_KEY resources and SSID as its network name.
        gateway = DeviceGateway(context.getString(R.string.BASE_URL), context.getString(R.string.FERNET_KEY), SSID).start()
    }

    override fun after() {
        gateway.close()
        // Cancelling all WorkManager work keeps a worker started in one test from running on into
        // the next.
        WorkManager.getInstance(context).cancelAllWork()
    }

    /** Makes this a Zebra device whose WFW support service is the stand-in. */
    fun zebraDevice(): WFWSupportService {
        ShadowBuild.setManufacturer(context.getString(R.string.zebra_device_manufacturer))
        // shared storage with all-files access, which the app asks Zebra devices for
        ShadowEnvironment.addExternalDir("sdcard")
        // Maps the process, caller and app uids to this package, so a package lookup for any of
        // them finds the app.
        listOf(android.os.Process.myUid(), android.os.Binder.getCallingUid(), context.applicationInfo.uid).forEach {
            shadowOf(context.packageManager).setPackagesForUid(it, context.packageName)
        }
        shadowOf(context).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val service = WFWSupportService()
        val wfw = "com.zebra.smartmu.wfwsupportservice"
        // Binding an intent for the WFW service package connects to this local WFWSupportService,
        // which is returned so the test can work with it.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            Intent("$wfw.WFWSupportService").setPackage(wfw), ComponentName(wfw, "$wfw.WFWSupportService"), service)
        return service
    }

    /** Tells the registered network callbacks that the Wi-Fi network is up, as the platform does. */
    fun networkUp() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Needs the active network that before() sets up through connectWifi; the !! throws
        // without one.
        val network = connectivity.activeNetwork!!
        // Only callbacks already registered hear the change; each gets onAvailable first, then the
        // same network's capabilities.
        shadowOf(connectivity).networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, connectivity.getNetworkCapabilities(network)!!)
        }
    }

    /** Provisions the device with the gateway's data, starts the SDK and waits for its first cycle. */
    fun startSdkCycle(cycleDone: () -> Boolean = { prefs.lastSyncTime > 0 }) {
        // provision blocks up to 20 seconds for its listener, and waitFor gives up silently after
        // ten seconds, so each caller asserts on its own after this returns.
        provision(context, gateway.provisioningData())
        initializeSdk(context)
        startSDK(context)
        waitFor { cycleDone() }
    }

    fun connectWifi(bssid: String, ssid: String = SSID) {
        val wifiManager = context.getSystemService(WifiManager::class.java)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setBSSID(bssid)
        shadowOf(info).setInetAddress(java.net.InetAddress.getLoopbackAddress())
        shadowOf(info).setFrequency(5180)
        shadowOf(info).setRssi(-55)
        shadowOf(info).setLinkSpeed(300)
        shadowOf(wifiManager).setConnectionInfo(info)
        // The scan list holds only the connected AP, with WPA2-PSK capabilities and the same
        // signal and frequency as the connection.
        shadowOf(wifiManager).setScanResults(listOf(ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP][ESS]", -55, 5180, true)))
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Wi-Fi transport with INTERNET and VALIDATED, so NetworkHelper.wifiAvailable returns true
        // for this network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Address, gateway and DHCP server all point at the local machine, and dns1 uses a second
        // loopback address.
        shadowOf(wifiManager).setDhcpInfo(DhcpInfo().apply {
            ipAddress = LOOPBACK
            gateway = LOOPBACK
            serverAddress = LOOPBACK
            dns1 = DNS
        })
    }

    companion object {
        const val SSID = "standin-lab"
        /** 127.0.0.1 and 127.0.0.2 as WifiManager packs them, first octet in the low byte. */
        private const val LOOPBACK = 0x0100007F
        private const val DNS = 0x0200007F

        init {
            // The device's resolver asks its network's (DHCP) DNS servers.
            DnsClient.addDnsServerLookupMechanism(object : AbstractDnsServerLookupMechanism("dhcp", 1) {
                override fun isAvailable() = true
                override fun getDnsServerAddresses() = listOf(DeviceGateway.DNS_ADDRESS)
            })
        }
    }
}
