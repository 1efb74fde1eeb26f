package com.cyletra.cape_sdk.models

/**
 * Provisioning token together with the device name, serial and MAC address
 */
data class ManagedConfigData(
    val provisioningToken: String?,
    val deviceName: String?,
    val deviceSerial: String?,
    val macAddress: String?,
)
