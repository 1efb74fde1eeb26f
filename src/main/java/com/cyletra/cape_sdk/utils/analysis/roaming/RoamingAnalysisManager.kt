/*
 * Singleton analysis manager for the roaming feature. On first creation it points the shared
 * AnalysisUtil command at roaming and loads the roaming report codes. It then gives
 * BaseAnalysisManager its event filter, command, tag and feature type 0.
 */
package com.cyletra.cape_sdk.utils.analysis.roaming

import android.content.Context
import com.cyletra.cape_sdk.enums.AnalysisFeature
import com.cyletra.cape_sdk.utils.analysis.AnalysisUtil
import com.cyletra.cape_sdk.utils.analysis.BaseAnalysisManager
import org.json.JSONObject

class RoamingAnalysisManager private constructor(override val context: Context) :
    BaseAnalysisManager() {

    companion object {
        private const val TAG = "RoamingAnalysisManager"

        @Volatile
        private var instance: RoamingAnalysisManager? = null

        /**
         * Returns the singleton instance of the RoamingAnalysisManager.
         *
         * @param context The application context.
         * @return The singleton instance of the RoamingAnalysisManager.
         */
        fun getInstance(context: Context): RoamingAnalysisManager {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            // Only the first caller's context is kept, and later ones are ignored.
            return instance ?: synchronized(this) {
                instance ?: RoamingAnalysisManager(context).also {
                    instance = it
                }
            }
        }
    }

    init {
        AnalysisUtil.setAnalysisCommand(AnalysisFeature.ROAM_FEATURE)
        AnalysisUtil.initRoamingAnalysisWlanCodes()
    }

    override fun checkIfEventShouldBeSaved(wlanCode: Int, eventJson: JSONObject): Boolean {
        // Keeps an event only if its code is a roaming report code and its severity is exactly
        // ERROR or INFO. WARNING and a missing severity are dropped.
        return AnalysisUtil.roamingReportsCodes.contains(wlanCode) && (eventJson.optString("severity") == "ERROR" || eventJson.optString("severity") == "INFO")
    }

    override val analysisCommand: String get() {
        return AnalysisUtil.roamingAnalysisCommand.toString()
    }

    override val TAG: String get() {
        return RoamingAnalysisManager.TAG
    }

    override val featureType: Int get() {
        return 0
    }
}
