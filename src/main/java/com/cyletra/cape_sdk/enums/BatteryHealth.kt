/*
 * Pairs six battery health states with lowercase labels, some containing spaces.
 */
package com.cyletra.cape_sdk.enums

enum class BatteryHealth(val health: String) {
    GOOD("good"),
    OVERHEAT("overheat"),
    DEAD("dead"),
    UNSPECIFIED_FAILURE("unspecified failure"),
    COLD("cold"),
    UNKNOWN("unknown")
}
