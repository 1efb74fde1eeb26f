/*
 * Pairs five battery status values with lowercase labels, some containing spaces.
 */
package com.cyletra.cape_sdk.enums

enum class BatteryStatus(val status: String) {
    CHARGING("charging"),
    FULL("full"),
    DISCHARGING("discharging"),
    NOT_CHARGING("not charging"),
    UNKNOWN("unknown")
}
