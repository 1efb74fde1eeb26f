package com.cyletra.cape_sdk.background.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.cyletra.cape_sdk.utils.runSdk

/**
 * Runs the SDK again; the receivers call this for the broadcasts they handle.
 */
internal open class ReRunSdkBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let { runSdk(it) }
    }
}
