/*
 * Singleton analysis manager for the voice feature. Its first creation sets the shared
 * AnalysisUtil command to voice and loads both voice and roaming report codes. This lets the event
 * filter handle codes from either set. It also supplies the voice command, its tag and feature
 * type 1 to BaseAnalysisManager.
 */
package com.cyletra.cape_sdk.utils.analysis.voice

import android.content.Context
import com.cyletra.cape_sdk.enums.AnalysisFeature
import com.cyletra.cape_sdk.utils.analysis.AnalysisUtil
import com.cyletra.cape_sdk.utils.analysis.BaseAnalysisManager
import org.json.JSONObject

class VoiceAnalysisManager private constructor(override val context: Context) :
    BaseAnalysisManager() {

    companion object {
        private const val TAG = "VoiceAnalysisManager"

        @Volatile
        private var instance: VoiceAnalysisManager? = null

        /**
         * Returns the singleton instance of the VoiceAnalysisManager.
         *
         * @param context The application context.
         * @return The singleton instance of the VoiceAnalysisManager.
         */
        fun getInstance(context: Context): VoiceAnalysisManager {
            // Same double-checked singleton as the roaming manager, so only the first context
            // passed in is retained.
            return instance ?: synchronized(this) {
                instance ?: VoiceAnalysisManager(context).also {
                    instance = it
                }
            }
        }
    }

    init {
        AnalysisUtil.setAnalysisCommand(AnalysisFeature.VOICE_FEATURE)
        AnalysisUtil.initVoiceAnalysisWlanCodes()
        // Roaming codes are loaded too, because checkIfEventShouldBeSaved falls back to them for
        // any code outside the voice set.
        AnalysisUtil.initRoamingAnalysisWlanCodes()
    }

    override fun checkIfEventShouldBeSaved(wlanCode: Int, eventJson: JSONObject): Boolean {
        // A voice code also needs an analysisName listed in VOICE_ANALYSIS_KEY. Any other code
        // passes only if it is a roaming code. Both branches accept ERROR, WARNING or INFO, so
        // WARNING is kept here, unlike in the roaming manager.
        return if (AnalysisUtil.voiceReportsCodes.contains(wlanCode)) {
            (AnalysisUtil.voiceReportsCodes.contains(wlanCode) &&
                    VOICE_ANALYSIS_KEY.contains(eventJson.optString("analysisName")) &&
                    (eventJson.optString("severity") == "ERROR" || eventJson.optString("severity") == "WARNING" || eventJson.optString(
                        "severity"
                    ) == "INFO"))
        } else {
            (AnalysisUtil.roamingReportsCodes.contains(wlanCode) && (eventJson.optString("severity") == "ERROR" || eventJson.optString("severity") == "WARNING" || eventJson.optString(
                "severity"
            ) == "INFO"))
        }
    }

    override val analysisCommand: String get() {
        return AnalysisUtil.voiceAnalysisCommand.toString()
    }

    override val TAG: String get() {
        return VoiceAnalysisManager.TAG
    }

    override val featureType: Int get() {
        return 1
    }
}
