package com.cyletra.cape_sdk

import android.content.Context
import com.cyletra.cape_sdk.models.ManagedConfigData
import com.cyletra.cape_sdk.utils.CustomerRegistrationHelper
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Provisions the device with the data, as the app's scan or link does; true when it succeeded. */
fun provision(context: Context, encryptedData: String): Boolean {
    val done = CompletableFuture<Boolean>()
    CustomerRegistrationHelper.getInstance().provisionDevice(
        ManagedConfigData(null, null, null, null), context, encryptedData,
        object : CustomerRegistrationHelper.ProvisionDeviceListener {
            override fun onCompleted(successful: Boolean) {
                done.complete(successful)
            }
        })
    return done.get(20, TimeUnit.SECONDS)
}

/** Waits up to ten seconds for the condition, running the main looper meanwhile as a device does. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
