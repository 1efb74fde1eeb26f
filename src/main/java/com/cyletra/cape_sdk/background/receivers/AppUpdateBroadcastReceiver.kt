/*
 * Forwards only the broadcast sent when this app's own package is replaced, and ignores every
 * other action.
 */
package com.cyletra.cape_sdk.background.receivers

import android.content.Context
import android.content.Intent

internal class AppUpdateBroadcastReceiver : ReRunSdkBroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            super.onReceive(context, intent)
        }
    }
}
