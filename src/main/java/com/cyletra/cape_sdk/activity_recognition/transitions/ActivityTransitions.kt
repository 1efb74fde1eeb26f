/*
 * Registers and removes Play Services activity-transition updates, which arrive as a broadcast to
 * this app's own package. Both public functions get their PendingIntent from getPendingIntent,
 * which always builds it from the same action, package and request code, so the removal call names
 * the registration that requestActivityTransitionUpdates made. Only ENTER transitions into STILL
 * and WALKING are requested.
 */
package com.cyletra.cape_sdk.activity_recognition.transitions

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity

/**
 * The action CapeSdkWorker registers its TransitionsReceiver for.
 */
private const val TRANSITIONS_RECEIVER_ACTION = "com.cyletra.uxi.android_transitions_receiver_action"

/**
 * The request code is part of the PendingIntent's identity, so register and remove must both use
 * this value to refer to one registration.
 */
private const val TRANSITIONS_PENDING_INTENT_REQUEST_CODE = 101

private fun getPendingIntent(context: Context): PendingIntent {
    val intent = Intent(TRANSITIONS_RECEIVER_ACTION).setPackage(context.packageName)
    // The system adds the result extras, so the intent must be mutable from Android 12.
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE
    else PendingIntent.FLAG_UPDATE_CURRENT
    return PendingIntent.getBroadcast(context, TRANSITIONS_PENDING_INTENT_REQUEST_CODE, intent, flags)
}

/**
 * Asks Play Services for the moments the device starts being still or walking.
 */
@SuppressLint("MissingPermission")
fun requestActivityTransitionUpdates(context: Context) {
    // One ENTER transition per activity type, so leaving STILL or WALKING is not reported.
    val transitions = listOf(DetectedActivity.STILL, DetectedActivity.WALKING).map {
        ActivityTransition.Builder()
            .setActivityType(it)
            .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
            .build()
    }
    ActivityRecognition.getClient(context)
        .requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), getPendingIntent(context))
}

@SuppressLint("MissingPermission")
fun removeActivityTransitionUpdates(context: Context) {
    ActivityRecognition.getClient(context).removeActivityTransitionUpdates(getPendingIntent(context))
}
