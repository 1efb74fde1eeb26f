/*
 * Declares the SDK's persisted settings as get and save pairs: the provisioning identity
 * (customer, hierarchy node, token, device serial, uid and access token), the device config with
 * its hash, feature switches such as wake lock, EDNS and packet-capture mode, and sync and
 * analysis timestamps. Callers work only through this interface, so where and how the values are
 * stored is up to the implementing class.
 */
package com.cyletra.cape_sdk.data.preferences;

public interface PreferencesManager {

    void saveCustomerUid(String customerUid);

    void saveHierarchyNodeUid(String hierarchyNodeUid);

    void saveProvisioningToken(String token);

    void saveDeviceSerial(String deviceSerial);

    void saveDeviceUid(String deviceUid);

    void saveDeviceAccessToken(String deviceAccessToken);

    String getDeviceMacAddress();

    void saveDeviceMacAddress(String macAddress);

    /**
     * The only clear method here, so it is the one way this interface offers to drop a saved MAC
     * address instead of overwriting it.
     */
    void clearMacAddressValue();

    void saveCustomerName(String customerName);

    void saveDeviceName(String deviceName);

    void saveDashGroupUid(String dashGroupUid);

    void saveConfigHash(String hash);

    String getCustomerUid();

    String getHierarchyNodeUid();

    String getProvisioningToken();

    String getCustomerName();

    String getDeviceSerial();

    String getDeviceUid();

    String getDeviceAccessToken();

    String getDeviceName();

    String getDashGroupUid();

    String getConfigHash();

    void saveLastDeviceName(String deviceName);

    String getLastDeviceName();

    void saveConfig(String config);

    String getConfig();

    void saveVoiceService(String service);

    String getVoiceService();

    boolean isWakeLockEnabled();

    void saveWakeLockFeature(boolean isEnabled);

    boolean getQrCodeHintShown();

    /**
     * Takes no argument, so it can only mark the hint as shown; the number of showings is kept
     * apart through setQrCodeHintShownCount.
     */
    void setQrCodeHintShown();

    int getQrCodeHintShownCount();

    void setQrCodeHintShownCount(int count);

    boolean getDisableEdns();

    /**
     * Its getter is getDisableEdns, which reads back the flag passed here.
     */
    void disableEdns(boolean disable);

    String getPortProtocolConfig();

    void savePortProtocolConfig(String config);

    String getPcapMode();

    void savePcapMode(String mode);

    /**
     * Keyed by SSID, so each network keeps its own time; the boxed Long return type can carry
     * null, unlike the primitive long of getAnalysisStopTime.
     */
    Long networkAutoConfigLastChecked(String ssid);

    /**
     * Takes no time argument, so the time stored for the SSID is chosen by the implementation.
     */
    void saveNetworkAutoConfigLastChecked(String ssid);

    Long getLastDownloadTime();

    void saveLastDownloadTime(long time);

    boolean getRestartVoiceAnalysis();

    void saveRestartVoiceAnalysis(boolean restart);

    long getAnalysisStopTime();

    void saveAnalysisStopTime(long time);

    Long getCycleDelay();

    void saveCycleDelay(long delay);

    void saveLastSyncTime(long time);

    Long getLastSyncTime();

    boolean isRequestingBackgroundLocationPermission();

    void setIsRequestingBackgroundLocationPermission(boolean requesting);

    String getLookUpDomain();

    void saveLookUpDomain(String domain);
}
