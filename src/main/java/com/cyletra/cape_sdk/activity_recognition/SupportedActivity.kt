/*
 * Maps the two Play services activity types handled here, still and walking, to an enum and
 * defines a shared key; the JvmName exposes that key to Java as
 * SupportedActivityKt.SUPPORTED_ACTIVITY_KEY.
 */
@file:JvmName("SupportedActivityKt")

package com.cyletra.cape_sdk.activity_recognition

import com.google.android.gms.location.DetectedActivity

const val SUPPORTED_ACTIVITY_KEY = "activity_key"

enum class SupportedActivity {
    STILL,
    WALKING;

    companion object {
        /**
         * Only DetectedActivity.STILL and WALKING are supported; any other type throws.
         */
        fun fromActivityType(detectedActivityType: Int): SupportedActivity {
            return when(detectedActivityType) {
                DetectedActivity.STILL -> STILL
                DetectedActivity.WALKING -> WALKING
                else -> throw IllegalArgumentException("activity $detectedActivityType not supported")
            }
        }
    }
}
