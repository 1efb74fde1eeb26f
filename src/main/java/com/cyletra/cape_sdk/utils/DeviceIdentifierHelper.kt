/*
 * Derives device identifiers and names: name-based UUIDs from seed strings, the wlan0 hardware
 * address as colon-separated hex, and display names from system settings or build fields.
 */
package com.cyletra.cape_sdk.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.cyletra.cape_sdk.utils.extensions.toBytes
import java.net.NetworkInterface
import java.util.Locale
import java.util.UUID
import kotlin.collections.iterator
import timber.log.Timber

fun computeUuidFromString(seed: String?): String {
    // Gives a version 3, MD5 name-based UUID. Equal seeds always give equal UUIDs, and every null
    // seed gives the same UUID because it is hashed as an empty byte array.
    return UUID.nameUUIDFromBytes(seed?.toBytes() ?: ByteArray(0)).toString()
}

/**
 * Returns an empty string when the interface has no hardware address, and null if reading it
 * throws.
 */
private fun computeMacAddress(networkInterface: NetworkInterface): String? {
    return try {
        val macAddress = networkInterface.hardwareAddress ?: return ""
        val sb = StringBuilder()
        for (b in macAddress) {
            // Masking with 255 removes sign extension, so byte -1 becomes "ff" and not "ffffffff";
            // bytes 0x0A and 0xFF end up as "0a:ff".
            var hex = Integer.toHexString(b.toInt() and 255)
            if (hex.length == 1)
                hex = "0$hex"
            sb.append("$hex:")
        }
        if (sb.isNotEmpty()) sb.deleteCharAt(sb.length - 1)
        sb.toString()
    } catch (e: Exception) {
        Timber.e("computeMacAddress: ${e.message}")
        null
    }
}

fun getMacAddress(): String? {
    try {
        val all = NetworkInterface.getNetworkInterfaces()
        for (nif in all) {
            val macName = "wlan0"
            // Only the interface named wlan0, in any letter case, is used; with no such interface,
            // or on an error, the result is null.
            if (nif.name.lowercase(Locale.getDefault()) != macName) continue
            return computeMacAddress(nif)
        }
    } catch (ex: Exception) {
        Timber.e("getMacAddress: ${ex.message}")
    }
    return null
}

fun phoneName(context: Context): String {
    // Falls back to the manufacturer and model when the device name setting is unset.
    return Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: getDeviceName()
}

fun getDeviceName(): String {
    return Build.MANUFACTURER + " " + Build.MODEL
}

fun getDeviceManufacturer(): String {
    return Build.MANUFACTURER
}
