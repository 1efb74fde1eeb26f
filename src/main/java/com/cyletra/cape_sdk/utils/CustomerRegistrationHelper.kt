/*
 * Provisions a device from enterprise managed configuration: the caller reads the config bundle,
 * then passes an encrypted provisioning token to provisionDevice. provisionDevice decrypts the
 * token into JSON, derives a device uid, and authenticates with the device gateway on a background
 * coroutine. On a usable response, setPreferences stores the server's identifiers and access
 * token, and the outcome is reported through ProvisionDeviceListener. A single shared instance is
 * obtained through getInstance.
 */
package com.cyletra.cape_sdk.utils

import android.content.Context
import android.content.RestrictionsManager
import android.os.Bundle
import android.provider.Settings
import com.cyletra.cape_sdk.R
import com.cyletra.cape_sdk.api.helper.ResultWrapper
import com.cyletra.cape_sdk.api.manager.SdkApiManager
import com.cyletra.cape_sdk.clients.DeviceGatewayClient
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.models.AuthenticationRequest
import com.cyletra.cape_sdk.models.AuthenticationResponse
import com.cyletra.cape_sdk.models.ManagedConfigData
import com.cyletra.cape_sdk.repositories.CapeSdkApiRepository
import com.cyletra.cape_sdk.utils.extensions.decodeBase64
import com.cyletra.cape_sdk.utils.extensions.toBytes
import com.cyletra.cape_sdk.utils.extensions.toHex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

class CustomerRegistrationHelper {
    // A supervisor, so that one failed provisioning does not cancel the later ones.
    private var job: Job = SupervisorJob()
    /**
     * Work launched here runs on the IO pool, so provisionDevice returns to its caller before the
     * network call finishes.
     */
    private val scope = CoroutineScope(job + Dispatchers.IO)

    /**
     * Each field is read by a key name held in string resources. A key absent from the
     * restrictions bundle yields a null field rather than an exception.
     */
    fun getProvisioningDataFromEmm(context: Context): ManagedConfigData {
        val restrictionsManager =
            context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager

        val applicationRestrictions: Bundle = restrictionsManager.applicationRestrictions

        return ManagedConfigData(
            applicationRestrictions.getString(
                context.getString(R.string.provisioning_token)
            ),
            applicationRestrictions.getString(context.getString(R.string.device_name)),
            applicationRestrictions.getString(context.getString(R.string.device_serial)),
            applicationRestrictions.getString(context.getString(R.string.mac_address))
        )
    }

    fun provisionDevice(
        managedConfigData: ManagedConfigData,
        context: Context,
        provisioningToken: String,
        provisionDeviceListener: ProvisionDeviceListener
    ) {
        // Decryption, JSON parsing and uid derivation run synchronously on the caller's thread. A
        // malformed token or non-JSON plaintext throws here and is reported as false by the catch
        // below.
        try {
            val decryptedProvisionDevice: String =
                decryptProvisioningData(context, provisioningToken)
            val decryptedProvisionDeviceJson = JSONObject(decryptedProvisionDevice)
            // optString returns an empty string for a missing key. The emptiness check below
            // therefore catches an absent customer uid or provision token, while absent group or
            // node uids are stored as empty strings.
            val customerUid = decryptedProvisionDeviceJson.optString(CUSTOMER_UID)
            val provisionToken = decryptedProvisionDeviceJson.optString(PROVISION_TOKEN)
            val dashGroupUid = decryptedProvisionDeviceJson.optString(DASH_GROUP_UID)
            val hierarchyNodeUid = decryptedProvisionDeviceJson.optString(HIERARCHY_NODE_UID)
            val deviceSerial = managedConfigData.deviceSerial
            val macAddress = managedConfigData.macAddress
            val secureId: String =
                Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)

            // This call also overwrites the saved device name, even when provisioning later fails.
            val deviceUid = deviceUid(deviceSerial, macAddress, secureId, context)

            // Missing credentials fail fast without any network request.
            if (customerUid.isNullOrEmpty() || provisionToken.isNullOrEmpty() || deviceUid.isEmpty()) {
                provisionDeviceListener.onCompleted(false)
                return
            }

            scope.launch {
                val authenticationRequest = AuthenticationRequest(
                    customerUid,
                    provisionToken,
                    deviceUid,
                    if (macAddress.isNullOrEmpty()) null else managedConfigData.macAddress,
                    managedConfigData.deviceName,
                    if (deviceSerial.isNullOrEmpty()) null else managedConfigData.deviceSerial,
                    secureId
                )
                // A new gateway client and repository are built for every provisioning attempt.
                val sdkApiManager = SdkApiManager(DeviceGatewayClient.buildService(context))
                val capeSdkApiRepository = CapeSdkApiRepository(sdkApiManager)

                when (val authResponse = capeSdkApiRepository.authenticateDevice(authenticationRequest)) {
                    is ResultWrapper.Success -> {
                        // A success response whose access token is null or empty counts as a
                        // failure, and nothing is saved.
                        if (!authResponse.value.accessToken.isNullOrEmpty()) {
                            // Unconfined keeps execution on the current IO worker thread, so the
                            // listener is not called on the main thread.
                            withContext(Dispatchers.Unconfined) {
                                setPreferences(authResponse.value, dashGroupUid, hierarchyNodeUid, context)
                                provisionDeviceListener.onCompleted(true)
                            }
                        } else {
                            withContext(Dispatchers.Unconfined) {
                                provisionDeviceListener.onCompleted(false)
                            }
                        }
                    }
                    else -> {
                        withContext(Dispatchers.Unconfined) {
                            provisionDeviceListener.onCompleted(false)
                        }
                    }
                }
            }

        } catch (e: Exception) {
            // The message is logged only when it is non-null; the listener is notified either way.
            e.message?.let { Timber.e("CustomerRegistrationHelper: $it") }
            provisionDeviceListener.onCompleted(false)
        }
    }

    /**
     * Picks the first non-empty source in priority order: serial, then MAC address, then the
     * secure Android id. For example, a null serial with MAC "AA" makes the MAC both the saved
     * device name and the hashed input.
     */
    private fun deviceUid(
        deviceSerial: String?,
        macAddress: String?,
        secureId: String,
        context: Context
    ): String {
        val preferencesManager = AppPreferencesManager.getInstance(context)
        return if (!deviceSerial.isNullOrEmpty()) {
            preferencesManager.saveDeviceName(deviceSerial)
            computeUuidFromString(deviceSerial)
        } else if (!macAddress.isNullOrEmpty()) {
            preferencesManager.saveDeviceName(macAddress)
            computeUuidFromString(macAddress)
        } else {
            preferencesManager.saveDeviceName(secureId)
            computeUuidFromString(secureId)
        }

    }

    private fun decryptProvisioningData(
        context: Context,
        encryptedData: String
    ): String {
        //Decrypt provisioning data using the Fernet key
        val fernetKey: String = context.getString(R.string.FERNET_KEY)
        return getProvisioningData(fernetKey, encryptedData)
    }

    internal fun setPreferences(
        authenticationResponse: AuthenticationResponse,
        dashGroupUid: String,
        hierarchyNodeUid: String,
        context: Context
        ) {
        val preferencesManager = AppPreferencesManager.getInstance(context)
        // Null fields in the response are stored as empty strings.
        preferencesManager.saveDeviceUid(authenticationResponse.uid ?: "")
        preferencesManager.saveDeviceSerial(authenticationResponse.serial ?: "")

        //access token needs to be hex
        val accessToken = authenticationResponse.accessToken?.toBytes()?.decodeBase64()?.toHex()
        preferencesManager.saveDeviceAccessToken(accessToken ?: "")

        preferencesManager.saveCustomerUid(authenticationResponse.customerUid ?: "")
        preferencesManager.saveCustomerName(authenticationResponse.customerName ?: "")

        // These two values come from the decrypted provisioning token, not from the server
        // response.
        preferencesManager.saveDashGroupUid(dashGroupUid)
        preferencesManager.saveHierarchyNodeUid(hierarchyNodeUid)
    }


    interface ProvisionDeviceListener {
        /**
         * Called exactly once on each path in provisionDevice that completes normally.
         */
        fun onCompleted(successful: Boolean = false)
    }

    companion object {
        private const val CUSTOMER_UID = "customer_uid"
        private const val PROVISION_TOKEN = "provision_token"
        private const val DASH_GROUP_UID = "dash_group_uid"
        private const val HIERARCHY_NODE_UID = "hierarchy_node_uid"

        /**
         * Volatile makes a newly assigned instance visible to other threads before they enter the
         * lock.
         */
        @Volatile
        private var instance: CustomerRegistrationHelper? = null

        @JvmStatic
        fun getInstance() =
            instance ?: synchronized(this) {
                // Re-checking inside the lock means two threads that both saw null still create
                // only one instance.
                instance
                    ?: CustomerRegistrationHelper().also { instance = it }
            }
    }
}
