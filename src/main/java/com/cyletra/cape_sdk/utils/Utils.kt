package com.cyletra.cape_sdk.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.cyletra.cape_sdk.data.DeviceConfigData

object Utils {

    /**
     * "HttpError" -> "http_error"; null gives "".
     */
    fun toSnakeCase(value: String?): String =
        value.orEmpty().replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()

    /**
     * Shows the message as a toast, from any thread, only while the config's debug mode is on.
     */
    fun showToastForDebug(context: Context, message: String) {
        if (DeviceConfigData.isDebugModeEnabled) {
            Handler(Looper.getMainLooper()).post {
                Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
