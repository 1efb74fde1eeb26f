/*
 * Runs device provisioning as background work scheduled by start, which requires a network
 * connection and a battery that is not low. doWork reads the managed configuration and passes its
 * token to CustomerRegistrationHelper. When provisioning completes successfully, the worker stores
 * the new token and reruns the SDK. Because the token is saved only at that point, a later boot
 * that finds the same token skips provisioning.
 */
package com.cyletra.cape_sdk.background.workmanager

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.models.ManagedConfigData
import com.cyletra.cape_sdk.utils.CustomerRegistrationHelper
import com.cyletra.cape_sdk.utils.runSdk
import timber.log.Timber

internal class SdkProvisioningWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    private lateinit var preferencesManager: PreferencesManager
    private lateinit var managedConfigData: ManagedConfigData
    private var provisioningToken: String = ""

    override suspend fun doWork(): Result {
        provisionDevice()
        // Waits 120000 ms, two minutes, on the worker thread. The work then always reports
        // success, even when provisioning failed or threw.
        Thread.sleep(120000)
        return Result.success()
    }

    private fun provisionDevice() {
        preferencesManager = AppPreferencesManager.getInstance(context)
        managedConfigData = CustomerRegistrationHelper.getInstance().getProvisioningDataFromEmm(context.applicationContext)
        provisioningToken = managedConfigData.provisioningToken.takeUnless { it.isNullOrEmpty() } ?: ""
        try {
            // A missing token makes the !! throw, and the catch below only logs it.
            CustomerRegistrationHelper.getInstance().provisionDevice(managedConfigData, context, managedConfigData.provisioningToken!!, object : CustomerRegistrationHelper.ProvisionDeviceListener {
                override fun onCompleted(successful: Boolean) {
                    if (successful) {
                        // The token is saved and the SDK rerun only when the token differs from
                        // the stored one, so a repeated success does nothing.
                        if (provisioningToken.isNotEmpty() && provisioningToken != preferencesManager.provisioningToken) {
                            preferencesManager.saveProvisioningToken(provisioningToken)
                            runSdk(context)
                        }
                    }
                }
            })
        } catch (exception: Exception) {
            Timber.e("SdkProvisioningWorker_provisionDevice: ${exception.message}")
        }
    }

    companion object {
        const val TAG = "SdkProvisioningWorker"

        fun start(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val oneTimeWorkRequest = OneTimeWorkRequest.Builder(SdkProvisioningWorker::class.java)
                .setConstraints(constraints)
                .build()

            // REPLACE cancels any pending or running request with the same name, so repeated boots
            // leave at most one provisioning job.
            WorkManager.getInstance(context).enqueueUniqueWork(
                TAG,
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest
            )
        }
    }
}
