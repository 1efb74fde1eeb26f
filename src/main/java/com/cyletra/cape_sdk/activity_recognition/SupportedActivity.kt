package com.cyletra.cape_sdk.activity_recognition

enum class SupportedActivity {
    STILL,
    WALKING;

    companion object {
        /**
         * 3 and 7 are DetectedActivity.STILL and WALKING; any other type throws.
         */
        fun fromActivityType(detectedActivityType: Int): SupportedActivity {
            return when(detectedActivityType) {
                3 -> STILL
                7 -> WALKING
                else -> throw IllegalArgumentException("activity $detectedActivityType not supported")
            }
        }
    }
}
