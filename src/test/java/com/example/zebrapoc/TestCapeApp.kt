package com.example.zebrapoc

import keystore.AndroidKeyStoreProvider

/**
 * Robolectric starts this in place of CapeApp (its "Test" prefix convention). It plays the
 * device's part: a fresh process (Robolectric keeps static state between tests) with the Android
 * keystore.
 */
class TestCapeApp : CapeApp() {
    override fun onCreate() {
        SINGLETONS.forEach { name ->
            Class.forName(name).getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        AndroidKeyStoreProvider.install()
        super.onCreate()
    }

    companion object {
        private val SINGLETONS = listOf(
            "AnalysisHelper", "SystemHelper", "CycleRunner", "background.network.NetworkConnectivityListener",
            "wfw.WfwService", "data.database.DatabaseHelper", "data.preferences.AppPreferencesManager",
            "WifiHelper", "CapeSDK", "utils.packetcapture.PacketCaptureManager", "utils.CustomerRegistrationHelper",
            "utils.analysis.voice.VoiceAnalysisManager", "utils.analysis.roaming.RoamingAnalysisManager"
        ).map { "com.cyletra.cape_sdk.$it" }
    }
}
