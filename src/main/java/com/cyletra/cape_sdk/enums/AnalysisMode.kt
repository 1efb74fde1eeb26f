/*
 * Lists two analysis modes, each holding a string identical to its name.
 */
package com.cyletra.cape_sdk.enums

enum class AnalysisMode(val mode: String) {
    PASSIVE_MODE("PASSIVE_MODE"),
    ACTIVE_MODE("ACTIVE_MODE")

}
