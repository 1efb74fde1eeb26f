/*
 * Delivers an implicit broadcast as one explicit copy per matching receiver, so that receivers
 * declared in other apps' manifests still get it where Android limits implicit broadcasts.
 */
package com.cyletra.cape_sdk

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import timber.log.Timber

object BroadcastIntentHelper {

    private val TAG = BroadcastReceiver::class.java.simpleName

    fun sendBroadcast(context: Context, broadcastIntent: Intent) {
        for (info in context.packageManager.queryBroadcastReceivers(broadcastIntent, 0)) {
            Timber.tag(TAG).i("sending implicit broadcast to $info")

            // A fresh copy per receiver leaves the caller's intent without a component.
            val intent = Intent(broadcastIntent)
            intent.component = ComponentName(info.activityInfo.applicationInfo.packageName,
                    info.activityInfo.name)
            context.sendBroadcast(intent)
        }
    }

}
