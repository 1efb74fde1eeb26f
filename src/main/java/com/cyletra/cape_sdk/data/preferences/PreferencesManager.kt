package com.cyletra.cape_sdk.data.preferences

/**
 * Stored device identity, tokens and SDK settings. Every setter takes a nullable value. The
 * interface does not say what a later getter returns for null.
 */
interface PreferencesManager {

    fun saveCustomerUid(customerUid: String?)

    fun saveHierarchyNodeUid(hierarchyNodeUid: String?)

    fun saveProvisioningToken(token: String?)

    fun saveDeviceSerial(deviceSerial: String?)

    fun saveDeviceUid(deviceUid: String?)

    fun saveDeviceAccessToken(deviceAccessToken: String?)

    fun getDeviceMacAddress(): String?

    fun saveDeviceMacAddress(macAddress: String?)

    fun clearMacAddressValue()

    fun saveCustomerName(customerName: String?)

    fun saveDeviceName(deviceName: String?)

    fun saveDashGroupUid(dashGroupUid: String?)

    fun saveConfigHash(hash: String?)

    fun getCustomerUid(): String?

    fun getHierarchyNodeUid(): String?

    fun getProvisioningToken(): String?

    fun getCustomerName(): String?

    fun getDeviceSerial(): String?

    fun getDeviceUid(): String?

    fun getDeviceAccessToken(): String?

    fun getDeviceName(): String?

    fun getDashGroupUid(): String?

    fun getConfigHash(): String?

    fun saveLastDeviceName(deviceUid: String?)

    fun getLastDeviceName(): String?

    fun saveConfig(config: String?)

    fun getConfig(): String?

    fun saveVoiceService(service: String?)

    fun getVoiceService(): String?

    val isWakeLockEnabled: Boolean

    fun saveWakeLockFeature(isEnabled: Boolean)

    val qrCodeHintShown: Boolean

    fun setQrCodeHintShown()

    /**
     * This is settable in both directions. qrCodeHintShown only has a setter with no argument, so
     * that flag can be set but never cleared here.
     */
    var qrCodeHintShownCount: Int

    val disableEdns: Boolean

    fun disableEdns(disable: Boolean)

    fun getPortProtocolConfig(): String?

    fun savePortProtocolConfig(config: String?)

    fun getPcapMode(): String?

    fun savePcapMode(mode: String?)

    /**
     * Values are kept per SSID. The save call takes no time argument, so the implementation picks
     * the timestamp.
     */
    fun networkAutoConfigLastChecked(ssid: String?): Long?

    fun saveNetworkAutoConfigLastChecked(ssid: String?)

    fun getLastDownloadTime(): Long?

    fun saveLastDownloadTime(time: Long)

    fun getRestartVoiceAnalysis(): Boolean

    fun saveRestartVoiceAnalysis(restart: Boolean)

    /**
     * Unlike the other stored times, this one is non-nullable, so the implementation must supply a
     * default.
     */
    fun getAnalysisStopTime(): Long

    fun saveAnalysisStopTime(time: Long)

    fun getCycleDelay(): Long?

    fun saveCycleDelay(delay: Long)

    fun saveLastSyncTime(time: Long)

    fun getLastSyncTime(): Long?

    val isRequestingBackgroundLocationPermission: Boolean

    fun setIsRequestingBackgroundLocationPermission(requesting: Boolean)

    fun getLookUpDomain(): String?

    fun saveLookUpDomain(domain: String?)
}
