/*
 * Receives activity-recognition broadcasts and logs the activity when it is still or walking with
 * enough confidence. onReceive extracts the result, and handleDetectedActivities filters its
 * probable activities by type, then by confidence, and logs the first one left. The companion
 * builds the broadcast PendingIntent aimed at this receiver.
 */
package com.cyletra.cape_sdk.activity_recognition.detectedactivity

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.cyletra.cape_sdk.activity_recognition.SupportedActivity
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import timber.log.Timber

/**
 * With a fixed request code, every call to getPendingIntent resolves to the same PendingIntent.
 */
private const val DETECTED_PENDING_INTENT_REQUEST_CODE = 100

/**
 * The comparison is strict, so a confidence of exactly 70 is dropped.
 */
private const val RELIABLE_CONFIDENCE = 70

class DetectedActivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            // A null result is skipped.
            ActivityRecognitionResult.extractResult(intent)?.let { result ->
                val detectedActivities = result.probableActivities
                handleDetectedActivities(detectedActivities, context)
            }
        }
    }

    private fun handleDetectedActivities(detectedActivities: List<DetectedActivity>, context: Context) {
        val distinctiveActivities = detectedActivities
            .filter {
                it.type == DetectedActivity.STILL || it.type == DetectedActivity.WALKING
            }

        val listOfActivities = distinctiveActivities
            .filter { it.confidence > RELIABLE_CONFIDENCE }

        if (listOfActivities.isNotEmpty()) {
            // Example: WALKING 60, STILL 80 and IN_VEHICLE 90 filter down to STILL 80, so STILL is
            // logged. The type filter keeps fromActivityType from throwing.
            val mostLikelyActivityDetected = SupportedActivity.fromActivityType(listOfActivities.first().type)

            Timber.i("Detected Activity: ${mostLikelyActivityDetected.name}")
        }
    }

    companion object {
        fun getPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, DetectedActivityReceiver::class.java)
            // From Android 12 a mutability flag is required; mutable lets the delivering service
            // add result extras. Older versions use FLAG_UPDATE_CURRENT, which refreshes the
            // extras of an existing match.
            val pendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getBroadcast(
                    context,
                    DETECTED_PENDING_INTENT_REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_MUTABLE
                )
            } else {
                PendingIntent.getBroadcast(
                    context,
                    DETECTED_PENDING_INTENT_REQUEST_CODE,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            return pendingIntent
        }
    }
}
