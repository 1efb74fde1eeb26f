/*
 * On boot, reads provisioning data from the device's managed configuration and chooses between
 * provisioning and a plain SDK rerun. A token that is present and differs from the stored one
 * schedules SdkProvisioningWorker. Otherwise the inherited rerun runs. Either way, configureDevice
 * then sends the configured device name with the stored group and hierarchy identifiers. The
 * lateinit fields are set only in initData, which must run before configureDevice reads them.
 */
package com.cyletra.cape_sdk.background.receivers

import android.content.Context
import android.content.Intent
import com.cyletra.cape_sdk.background.workmanager.SdkProvisioningWorker
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.models.DeviceConfigurationRequest
import com.cyletra.cape_sdk.models.ManagedConfigData
import com.cyletra.cape_sdk.utils.CustomerRegistrationHelper
import com.cyletra.cape_sdk.utils.DeviceConfigurationHelper
import com.cyletra.cape_sdk.utils.Jackson
import timber.log.Timber

internal class BootCompletedReceiver : ReRunSdkBroadcastReceiver() {

    private lateinit var preferencesManager: PreferencesManager
    private lateinit var managedConfigData: ManagedConfigData
    private lateinit var deviceConfigurationHelper: DeviceConfigurationHelper
    private lateinit var provisioningToken: String

    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.e("BootCompletedReceiver: started")

        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            initData(context!!, intent)
        }
    }

    private fun initData(context: Context, intent: Intent?) {
        deviceConfigurationHelper = DeviceConfigurationHelper(context)
        preferencesManager = AppPreferencesManager.getInstance(context)
        managedConfigData = CustomerRegistrationHelper.getInstance().getProvisioningDataFromEmm(context.applicationContext)
        Timber.d("BootCompletedReceiver_managedConfigData: ${Jackson.toJson(managedConfigData)}")
        // A null token becomes an empty string, so the checks below only need isNotEmpty.
        provisioningToken = managedConfigData.provisioningToken.takeUnless { it.isNullOrEmpty() } ?: ""
        when {
            provisioningToken.isNotEmpty() -> {
                // An unchanged token means provisioning already succeeded, so the rerun goes
                // ahead. A new token is provisioned first, and the worker reruns the SDK after
                // success.
                if (provisioningToken != preferencesManager.provisioningToken) {
                    SdkProvisioningWorker.start(context)
                } else {
                    continueInitializingSdk(context, intent)
                }
            }
            else -> {
                continueInitializingSdk(context, intent)
            }
        }
        configureDevice()
    }

    private fun configureDevice() {
        val deviceUid = preferencesManager.deviceUid
        val deviceName = managedConfigData.deviceName
        // Nothing is sent unless both a stored device uid and a configured device name exist.
        // Empty group or node strings are sent as null.
        if (deviceUid != null && deviceName != null) {
            val groupUid = preferencesManager.dashGroupUid
            val hierarchyNode = preferencesManager.hierarchyNodeUid
            val body = DeviceConfigurationRequest(
                deviceName = deviceName,
                dashGroupUid = groupUid?.takeIf { it.isNotEmpty() },
                hierarchyNodeUid = hierarchyNode?.takeIf { it.isNotEmpty() }
            )
            deviceConfigurationHelper.configureDevice(deviceUid, body)
        }
    }

    private fun continueInitializingSdk(context: Context, intent: Intent?) {
        super.onReceive(context, intent)
    }
}
