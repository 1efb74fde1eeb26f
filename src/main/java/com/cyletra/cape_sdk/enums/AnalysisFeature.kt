/*
 * Lists two analysis features; each constant's string equals its own name.
 */
package com.cyletra.cape_sdk.enums

enum class AnalysisFeature(val feature: String) {
    VOICE_FEATURE("VOICE_FEATURE"), ROAM_FEATURE("ROAM_FEATURE")
}
