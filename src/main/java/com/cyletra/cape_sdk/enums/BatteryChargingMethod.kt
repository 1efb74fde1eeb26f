/*
 * Pairs three battery charging methods with lowercase string labels.
 */
package com.cyletra.cape_sdk.enums

enum class BatteryChargingMethod(val chargingMethod: String) {
    USB("usb"), AC("ac"), NONE("none")
}
