/*
 * Receives the transition broadcasts that ActivityTransitions requests and passes each ENTER
 * event, mapped by SupportedActivity.fromActivityType, to a callback installed with setAction.
 */
package com.cyletra.cape_sdk.activity_recognition.transitions

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyletra.cape_sdk.activity_recognition.SupportedActivity
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import timber.log.Timber

/**
 * Hands each STILL or WALKING activity the device enters to the action.
 */
class TransitionsReceiver : BroadcastReceiver() {

    /**
     * Null until setAction runs, so events received before then are logged and dropped.
     */
    private var action: ((SupportedActivity) -> Unit)? = null

    fun setAction(action: (SupportedActivity) -> Unit) {
        this.action = action
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without a transition result are ignored, and EXIT events are filtered out below.
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult.extractResult(intent)?.transitionEvents
                ?.filter { it.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER }
                ?.forEach {
                    val activity = SupportedActivity.fromActivityType(it.activityType)
                    Timber.i("Activity transition: ${activity.name}")
                    action?.invoke(activity)
                }
        }
    }
}
