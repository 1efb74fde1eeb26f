/*
 * Keeps the voice analysis run by VoiceAnalysisManager in step with two feature flags, and reports
 * the combined state as a WFW status event. syncAnalysisFeatures first makes sure WfwService is
 * connected, then starts, stops or restarts analysis and registers its listeners; destructAnalysis
 * tears both down. The flags stored by the last sync are what createWfwStatusEvent reports, so the
 * event's contents depend on sync having been called. One instance per process is reached through
 * getInstance, and every call reaches the other singletons through the context it holds.
 */
package com.cyletra.cape_sdk

import android.content.Context
import com.cyletra.cape_sdk.enums.WfwLicenseStatus
import com.cyletra.cape_sdk.enums.WfwStatus
import com.cyletra.cape_sdk.models.Event
import com.cyletra.cape_sdk.models.EventCode
import com.cyletra.cape_sdk.models.event_detail.WFWEventDetail
import com.cyletra.cape_sdk.utils.analysis.voice.VoiceAnalysisManager
import com.cyletra.cape_sdk.wfw.WfwService
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import timber.log.Timber

class AnalysisHelper(private val context: Context) {

    /**
     * Both flags start false, so until the first sync createWfwStatusEvent reports roaming and
     * voice as enabled.
     */
    private var roamingDisabled: Boolean = false
    private var voiceDisabled: Boolean = false

    fun syncAnalysisFeatures(roamingDisabled: Boolean, voiceDisabled: Boolean) {
        this.roamingDisabled = roamingDisabled
        this.voiceDisabled = voiceDisabled

        // When the service is not yet connected, the method only asks it to start and returns,
        // leaving analysis untouched; the new flags take effect on a later call made once the
        // service is connected.
        if (!WfwService.getInstance(context).connected) {
            WfwService.getInstance(context).startWfwService()
            return
        }

        // Taken as a snapshot: the stop check below uses this value, while the start and restart
        // checks read the manager again.
        val isVoiceAnalysisRunning = VoiceAnalysisManager.getInstance(context).isAnalysisRunning
        VoiceAnalysisManager.getInstance(context).isEnabled = !voiceDisabled

        // Stopping needs both flags disabled; with voice disabled but roaming enabled, an analysis
        // that is already running is left running.
        if (roamingDisabled && voiceDisabled && isVoiceAnalysisRunning) {
            Timber.w("AnalysisHelper: Both analysis disabled. Stopping Analysis...")
            destructAnalysis()
        } else if (!VoiceAnalysisManager.getInstance(context).isAnalysisRunning && !voiceDisabled) {
            Timber.d("AnalysisHelper: Analysis not running but voice enabled. Starting Analysis...")
            VoiceAnalysisManager.getInstance(context).startAnalysis()
        }

        // A restart happens only when a preference marks the configuration as changed. Each step
        // waits 5 seconds, blocking the calling thread for up to 15 seconds. The preference is
        // cleared only after a successful start, so a failed stop or start leaves it set and the
        // restart is tried again on the next sync.
        if (VoiceAnalysisManager.getInstance(context).isAnalysisRunning && !voiceDisabled && AppPreferencesManager.getInstance(context).restartVoiceAnalysis) {
            Timber.d("AnalysisHelper: Analysis is running and voice enabled but configuration has changed. Restarting Analysis...")
            Thread.sleep(5000L)
            val analysisStopped = VoiceAnalysisManager.getInstance(context).stopAnalysis()
            if (analysisStopped) {
                Thread.sleep(5000L)
                val startAnalysis = VoiceAnalysisManager.getInstance(context).startAnalysis()
                if (startAnalysis) {
                    AppPreferencesManager.getInstance(context).saveRestartVoiceAnalysis(false)
                    Thread.sleep(5000L)
                }
            }
        }

        // A false result is logged as a license problem, and registration is attempted again on a
        // later sync while the manager still reports its listeners as unregistered.
        if (!VoiceAnalysisManager.getInstance(context).listenersRegistered) {
            val listenersAdded = registerAnalysisListeners()
            if (listenersAdded) {
                Timber.d("AnalysisHelper: Successfully registered analysis listeners")
            } else {
                Timber.w("AnalysisHelper: Failed to register analysis listeners as license missing or expired")
            }
        }
    }

    fun destructAnalysis() {
        Timber.d("AnalysisHelper: Stopping all analysis and disconnecting from WFW Service")
        unregisterListeners()
        stopAllAnalysis()
    }

    /**
     * Without a WFW manager, every WFW field stays null and the license reads NOT_ACTIVATED. With
     * one, the license is reported ACTIVATED regardless of WFWActiveStatus, which only drives the
     * status field.
     */
    fun createWfwStatusEvent(configMetadata: String?): Event {
        var wfwManager = WfwService.getInstance(context).wfwManager
        var status: WfwStatus? = null
        var version: String? = null
        var supportLibraryVersion: String? = null
        var licenseActivationStatus = WfwLicenseStatus.NOT_ACTIVATED

        if (wfwManager != null) {
            status = if (wfwManager.WFWActiveStatus()) WfwStatus.ACTIVATED else WfwStatus.NOT_ACTIVATED
            version = wfwManager.WFWVersion()
            supportLibraryVersion = "2.0"
            try {
                supportLibraryVersion = wfwManager.WFWSupportLibraryVersion()
            } catch (e: Error) {
                // Keep the default version when the support library cannot report it
            }
            licenseActivationStatus = WfwLicenseStatus.ACTIVATED
        }

        val isRoamingEnabled = !roamingDisabled
        val isVoiceEnabled = !voiceDisabled
        val isVoiceAnalysisRunning = VoiceAnalysisManager.getInstance(context).isAnalysisRunning
        val isVoiceAnalysisStarted = VoiceAnalysisManager.getInstance(context).isAnalysisRunning
        val isWfwServiceConnected = WfwService.getInstance(context).connected

        val wfwStatusEventDetail = WFWEventDetail(status?.status, version, supportLibraryVersion, licenseActivationStatus.status, isRoamingEnabled, isVoiceEnabled, isVoiceAnalysisRunning, isVoiceAnalysisStarted, isWfwServiceConnected)
        return Event.newEvent(EventCode.WFW_STATUS, configMetadata, EventCode.WFW_STATUS.message, wfwStatusEventDetail)
    }

    private fun unregisterListeners() {
        VoiceAnalysisManager.getInstance(context).unregisterListeners()
    }

    private fun registerAnalysisListeners(): Boolean {
        Timber.d("AnalysisHelper: register analysis listeners")
        val listenersAdded = VoiceAnalysisManager.getInstance(context).registerAnalysisListeners()
        if (!listenersAdded) {
            Timber.e("AnalysisHelper: Voice Analysis Manager could not be initialized")
        }
        return listenersAdded
    }

    private fun stopAllAnalysis() {
        VoiceAnalysisManager.getInstance(context).stopAnalysis()
    }

    companion object {

        private const val TAG = "AnalysisHelper"

        @Volatile
        private var instance: AnalysisHelper? = null

        /**
         * The context from the first call is kept for the life of the process; contexts passed
         * later are ignored.
         */
        fun getInstance(context: Context): AnalysisHelper {
            return instance ?: synchronized(this) {
                instance ?: AnalysisHelper(context).also { instance = it }
            }
        }
    }
}
