@file:JvmName("SupportedActivityKt")

package com.cyletra.cape_sdk.activity_recognition

/**
 * Senders and readers of the activity extra must share this exact string.
 */
const val SUPPORTED_ACTIVITY_KEY = "activity_key"
