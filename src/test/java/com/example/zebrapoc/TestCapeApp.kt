package com.example.zebrapoc

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import keystore.AndroidKeyStoreProvider

/**
 * Robolectric starts this in place of CapeApp (its "Test" prefix convention). It plays the
 * device's part: a fresh process (Robolectric keeps static state between tests) with the Android
 * keystore and WorkManager.
 */
class TestCapeApp : CapeApp() {
    override fun onCreate() {
        SINGLETONS.forEach { name ->
            Class.forName(name).getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        AndroidKeyStoreProvider.install()
        // WorkManager starts as the platform's start-up provider starts it.
        listOf("sDefaultInstance", "sDelegatedInstance").forEach {
            WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        WorkManager.initialize(this, Configuration.Builder().setDefaultProcessName(packageName).build())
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
