package com.cyletra.cape_sdk.utils.extensions

import android.content.Context
import com.cyletra.cape_sdk.R
import com.cyletra.cape_sdk.utils.getDeviceManufacturer

/**
 * Checks if the device is a Zebra device.
 *
 * @return `true` if the device is a Zebra device, `false` otherwise.
 */
fun Context.isZebraDevice(): Boolean {
    // Checks that the configured resource string contains the device manufacturer, ignoring case,
    // not the other way round.
    val zebraDevice = resources.getString(R.string.zebra_device_manufacturer)
    return zebraDevice.contains(getDeviceManufacturer(), true)
}
