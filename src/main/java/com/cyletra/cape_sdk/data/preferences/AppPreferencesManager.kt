/*
 * Stores SDK settings and device identity in EncryptedSharedPreferences behind the
 * PreferencesManager interface, normally through one shared instance from getInstance. Every
 * public accessor maps to a fixed key constant, except the network auto-config timestamp, which
 * uses the SSID as its key. Writes go through saveValue, which picks the typed put by runtime type
 * and applies asynchronously. Reads go through typed helpers that return a fixed default when the
 * key is absent.
 */
package com.cyletra.cape_sdk.data.preferences

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlin.jvm.JvmStatic
import org.threeten.bp.Instant

class AppPreferencesManager(private val context: Context) : PreferencesManager {

  /**
   * Must stay above sharedPreferences, because property initializers run top to bottom and
   * getSharedPreferences reads masterKey, which would otherwise still be unset; the key is an
   * AES-256-GCM key kept in the Android Keystore under the library's default alias.
   */
  private val masterKey: MasterKey = MasterKey.Builder(context, MasterKey.DEFAULT_MASTER_KEY_ALIAS)
    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
    .build()

  /**
   * Opened once per instance, so every caller that goes through getInstance shares this one
   * handle.
   */
  private var sharedPreferences: SharedPreferences = getSharedPreferences()

  companion object {
    // Volatile so that a thread skipping the lock still sees a fully constructed instance.
    @Volatile
    private var instance: PreferencesManager? = null
    // File name of the encrypted store; changing it starts from an empty store, because values
    // already saved stay in the file with the old name.
    private const val SHARED_PREFS_NAME = "Cape_Sdk_shared_prefs2"

    // Preference keys; renaming one orphans the value already stored under the old string.
    private const val DEVICE_CONFIG = "device_config"
    private const val DEVICE_CONFIG_HASH = "device_config_hash"
    private const val DEVICE_UID = "device_uid"
    private const val DEVICE_SERIAL = "device_serial"
    private const val DASH_GROUP_UID = "dash_group_uid"
    private const val HIERARCHY_NODE_UID = "hierarchy_node_uid"
    private const val DEVICE_ACCESS_TOKEN = "device_access_token"
    private const val DEVICE_MAC_ADDRESS = "device_mac_address"
    private const val CUSTOMER_UID = "customer_uid"
    private const val CUSTOMER_NAME = "customer_name"
    private const val QR_CODE_HINT_SHOWN = "qr_code_hint_shown"
    private const val QR_CODE_HINT_SHOWN_COUNT = "qr_code_hint_count"
    private const val LOOKUP_DOMAIN = "lookup_domain"
    private const val DISABLE_EDNS = "disable_edns"
    private const val REQUESTING_BACKGROUND_LOCATION_PERMISSION = "requesting_background_location_permission"
    private const val DEVICE_NAME = "device_name"
    private const val LAST_FILE_DOWNLOAD_TIME = "lastFileDownloadTime"
    private const val CYCLE_DELAY = "cycle_delay"
    private const val ANALYSIS_STOP_TIME = "analysisStopTime"
    private const val PORT_PROTOCOL_CONFIG = "port_protocol_config"
    private const val VOICE_SERVICE = "voice_service"
    private const val RESTART_VOICE_ANALYSIS = "restart_voice_analysis"
    private const val PROVISIONING_TOKEN = "provisioning_token"
    private const val LAST_DEVICE_NAME = "last_device_name"
    private const val LAST_SYNC_TIME = "last_sync_time"
    private const val WAKE_LOCK_FEATURE_ENABLED = "wake_lock_feature_enabled"
    private const val PCAP_MODE = "pcap_mode"

    @JvmStatic
    fun getInstance(context: Context): PreferencesManager {
      // Double-checked locking: the unlocked read serves the common case, and the second check
      // inside the lock stops two threads that both saw null from creating two instances. The
      // context from the first call is kept for the life of the process, so an application context
      // avoids holding an Activity.
      return instance ?: synchronized(this) {
        instance ?: AppPreferencesManager(context).also { instance = it }
      }
    }
  }

  override fun saveConfigHash(hash: String) {
    saveValue(hash, DEVICE_CONFIG_HASH)
  }

  override fun getConfigHash(): String? {
    return getString(DEVICE_CONFIG_HASH)
  }

  override fun saveConfig(config: String) {
    saveValue(config, DEVICE_CONFIG)
  }

  override fun getConfig(): String? {
    return getString(DEVICE_CONFIG)
  }

  override fun saveDeviceUid(deviceUid: String) {
    saveValue(deviceUid, DEVICE_UID)
  }

  override fun getDeviceUid(): String? {
    return getString(DEVICE_UID)
  }

  override fun saveDeviceSerial(deviceSerial: String) {
    saveValue(deviceSerial, DEVICE_SERIAL)
  }

  override fun getDeviceSerial(): String? {
    return getString(DEVICE_SERIAL)
  }

  override fun saveDashGroupUid(dashGroupUid: String) {
    saveValue(dashGroupUid, DASH_GROUP_UID)
  }

  override fun getDashGroupUid(): String? {
    return getString(DASH_GROUP_UID)
  }

  override fun saveHierarchyNodeUid(hierarchyNodeUid: String) {
    saveValue(hierarchyNodeUid, HIERARCHY_NODE_UID)
  }

  override fun getHierarchyNodeUid(): String? {
    return getString(HIERARCHY_NODE_UID)
  }

  override fun saveDeviceAccessToken(deviceAccessToken: String) {
    saveValue(deviceAccessToken, DEVICE_ACCESS_TOKEN)
  }

  override fun getDeviceAccessToken(): String? {
    return getString(DEVICE_ACCESS_TOKEN)
  }

  override fun saveCustomerUid(customerUid: String) {
    saveValue(customerUid, CUSTOMER_UID)
  }

  override fun getCustomerUid(): String? {
    return getString(CUSTOMER_UID)
  }

  override fun saveCustomerName(customerName: String) {
    saveValue(customerName, CUSTOMER_NAME)
  }

  override fun getCustomerName(): String? {
    return getString(CUSTOMER_NAME)
  }

  override fun saveNetworkAutoConfigLastChecked(ssid: String) {
    // Stores the current epoch second under the SSID string itself, so each network gets its own
    // entry in the same namespace as the fixed keys; for example, checking a network named Office
    // writes Office = now in seconds.
    saveValue(Instant.now().epochSecond, ssid)
  }

  /**
   * Declared nullable but never null: an SSID with no stored time yields -1 from getLong.
   */
  override fun networkAutoConfigLastChecked(ssid: String): Long? {
    return getLong(ssid)
  }

  override fun setQrCodeHintShown() {
    saveValue(true, QR_CODE_HINT_SHOWN)
  }

  override fun getQrCodeHintShown(): Boolean {
    return getBoolean(QR_CODE_HINT_SHOWN)
  }

  override fun setQrCodeHintShownCount(count: Int) {
    saveValue(count, QR_CODE_HINT_SHOWN_COUNT)
  }

  /**
   * Returns -1, not 0, before any count has been saved.
   */
  override fun getQrCodeHintShownCount(): Int {
    return getInt(QR_CODE_HINT_SHOWN_COUNT)
  }

  override fun saveLookUpDomain(domain: String) {
    saveValue(domain, LOOKUP_DOMAIN)
  }

  override fun getLookUpDomain(): String? {
    return getString(LOOKUP_DOMAIN)
  }

  override fun disableEdns(disable: Boolean) {
    saveValue(disable, DISABLE_EDNS)
  }

  override fun getDisableEdns(): Boolean {
    return getBoolean(DISABLE_EDNS)
  }

  override fun setIsRequestingBackgroundLocationPermission(requesting: Boolean) {
    saveValue(requesting, REQUESTING_BACKGROUND_LOCATION_PERMISSION)
  }

  override fun isRequestingBackgroundLocationPermission(): Boolean {
    return getBoolean(REQUESTING_BACKGROUND_LOCATION_PERMISSION)
  }

  override fun saveDeviceName(deviceName: String) {
    saveValue(deviceName, DEVICE_NAME)
  }

  override fun getDeviceName(): String? {
    return getString(DEVICE_NAME)
  }

  override fun saveLastDownloadTime(time: Long) {
    saveValue(time, LAST_FILE_DOWNLOAD_TIME)
  }

  override fun getLastDownloadTime(): Long? {
    return getLong(LAST_FILE_DOWNLOAD_TIME)
  }

  /**
   * Dispatches on runtime type. A value of any other type, or null, writes nothing, yet apply is
   * still called on the empty edit. apply updates the in-memory map at once and writes to disk in
   * the background, so an immediate read sees the new value but a process crash right after may
   * lose it.
   */
  private fun saveValue(value: Any?, sharedPrefsKey: String) {
    val editor = sharedPreferences.edit()

    when (value) {
      is String -> editor.putString(sharedPrefsKey, value)
      is Int -> editor.putInt(sharedPrefsKey, value)
      is Boolean -> editor.putBoolean(sharedPrefsKey, value)
      is Long -> editor.putLong(sharedPrefsKey, value)
      is Float -> editor.putFloat(sharedPrefsKey, value)
    }

    editor.apply()
  }

  /**
   * Absent keys fall back to fixed defaults: null for strings, -1 for Int, Long and Float, and
   * false for Boolean, so a saved false cannot be told apart from an unset flag.
   */
  private fun getString(sharedPrefsKey: String): String? {
    return sharedPreferences.getString(sharedPrefsKey, null)
  }

  private fun getInt(sharedPrefsKey: String): Int {
    return sharedPreferences.getInt(sharedPrefsKey, -1)
  }

  private fun getBoolean(sharedPrefsKey: String): Boolean {
    return sharedPreferences.getBoolean(sharedPrefsKey, false)
  }

  private fun getLong(sharedPrefsKey: String): Long {
    return sharedPreferences.getLong(sharedPrefsKey, -1)
  }

  private fun getFloat(sharedPrefsKey: String): Float {
    return sharedPreferences.getFloat(sharedPrefsKey, -1f)
  }

  /**
   * Removes the key outright, so the next read returns the default rather than an empty value.
   */
  private fun clearValue(key: String) {
    sharedPreferences.edit().remove(key).apply()
  }

  override fun clearMacAddressValue() {
    clearValue(DEVICE_MAC_ADDRESS)
  }

  override fun saveCycleDelay(delay: Long) {
    saveValue(delay, CYCLE_DELAY)
  }

  /**
   * Like the other Long getters here, returns -1 rather than null when nothing is saved.
   */
  override fun getCycleDelay(): Long? {
    return getLong(CYCLE_DELAY)
  }

  override fun savePortProtocolConfig(config: String) {
    saveValue(config, PORT_PROTOCOL_CONFIG)
  }

  override fun getPortProtocolConfig(): String? {
    return getString(PORT_PROTOCOL_CONFIG)
  }

  override fun saveVoiceService(service: String) {
    saveValue(service, VOICE_SERVICE)
  }

  override fun getVoiceService(): String? {
    return getString(VOICE_SERVICE)
  }

  override fun saveRestartVoiceAnalysis(restart: Boolean) {
    saveValue(restart, RESTART_VOICE_ANALYSIS)
  }

  override fun getRestartVoiceAnalysis(): Boolean {
    return getBoolean(RESTART_VOICE_ANALYSIS)
  }

  override fun saveProvisioningToken(token: String) {
    saveValue(token, PROVISIONING_TOKEN)
  }

  override fun getProvisioningToken(): String? {
    return getString(PROVISIONING_TOKEN)
  }

  override fun saveLastDeviceName(deviceName: String) {
    saveValue(deviceName, LAST_DEVICE_NAME)
  }

  override fun getLastDeviceName(): String? {
    return getString(LAST_DEVICE_NAME)
  }

  override fun saveLastSyncTime(time: Long) {
    saveValue(time, LAST_SYNC_TIME)
  }

  override fun getLastSyncTime(): Long? {
    return getLong(LAST_SYNC_TIME)
  }

  override fun saveAnalysisStopTime(time: Long) {
    saveValue(time, ANALYSIS_STOP_TIME)
  }

  /**
   * The return type is non-null, so callers must treat -1 as meaning no stop time has been saved.
   */
  override fun getAnalysisStopTime(): Long {
    return getLong(ANALYSIS_STOP_TIME)
  }

  override fun saveDeviceMacAddress(macAddress: String) {
    saveValue(macAddress, DEVICE_MAC_ADDRESS)
  }

  override fun getDeviceMacAddress(): String? {
    return getString(DEVICE_MAC_ADDRESS)
  }

  override fun saveWakeLockFeature(isEnabled: Boolean) {
    saveValue(isEnabled, WAKE_LOCK_FEATURE_ENABLED)
  }

  override fun isWakeLockEnabled(): Boolean {
    return getBoolean(WAKE_LOCK_FEATURE_ENABLED)
  }

  override fun getPcapMode(): String? {
    return getString(PCAP_MODE)
  }

  override fun savePcapMode(mode: String) {
    saveValue(mode, PCAP_MODE)
  }

  /**
   * Preference names are encrypted with AES-256-SIV, which is deterministic, so the same key name
   * always finds the same stored entry; values use AES-256-GCM. create can throw
   * GeneralSecurityException or IOException, and that would surface from the constructor.
   */
  private fun getSharedPreferences(): SharedPreferences {
    return EncryptedSharedPreferences.create(
      context,
      SHARED_PREFS_NAME,
      masterKey,
      EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
      EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
  }
}
