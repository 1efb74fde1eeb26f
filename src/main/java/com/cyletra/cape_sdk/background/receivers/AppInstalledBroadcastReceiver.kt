/*
 * Passes only package-added broadcasts on to the inherited rerun behavior, and ignores every other
 * action.
 */
package com.cyletra.cape_sdk.background.receivers

import android.content.Context
import android.content.Intent

internal class AppInstalledBroadcastReceiver : ReRunSdkBroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_PACKAGE_ADDED) {
            super.onReceive(context, intent)
        }
    }
}
