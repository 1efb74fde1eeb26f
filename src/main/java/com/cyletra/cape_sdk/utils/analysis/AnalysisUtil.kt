/*
 * Builds and caches the JSON command objects and code tables that configure WLAN analysis
 * sessions. Creating an AnalysisUtil runs its init block, which fills the shared roaming and voice
 * report code lists, builds the default logging command and loads reason codes from an asset file
 * into a string-keyed map. setAnalysisCommand is called on its own for each feature; it returns a
 * new command and also keeps it in the matching companion field. All of this state lives in the
 * companion, so every instance shares it and each new instance adds to it again.
 */
package com.cyletra.cape_sdk.utils.analysis

import android.content.Context
import com.cyletra.cape_sdk.enums.AnalysisFeature
import com.cyletra.cape_sdk.enums.AnalysisMode
import com.cyletra.cape_sdk.models.analysis.WlanCodes
import com.cyletra.cape_sdk.utils.GsonHelper
import com.google.gson.reflect.TypeToken
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type

class AnalysisUtil(val context: Context) {
    companion object {
        private const val ACTIVITY_MODE = "activityMode"
        private const val ANALYSIS_DURATION = "analysisDuration"
        private const val ANALYSIS_TYPE = "analysisType"
        private const val CAPTURE_FILE_NAME = "capturefileName"
        private const val GENERATE_PING_TRAFFIC = "generatePingTraffic"
        private const val MAX_FILE_SIZE = "maxFileSize"
        private const val MAX_STORAGE_SIZE = "maxStorageSize"
        private const val PACKET_CAPTURE_TYPE = "packetCaptureType"
        private const val REMOTE_SERVER_ADDRESS = "remoteServerAddress"
        private const val REPORT_LEVEL = "reportLevel"
        private const val SESSION_NAME = "sessionName"
        private const val SSID_TO_ANALYSE = "ssidToAnalyse"
        private const val USE_DEFAULT_GATEWAY = "useDefaultGateway"
        private const val VOICE_PKT_FILTER_RULE = "voicePktFilterRule"

        private const val maxStorageSize: Int = 40

        private const val captureFileName: String = "wfw"

        private const val maxFileSize: Int = 5

        private const val packetCaptureType: Int = 0

        private const val sessionName: String = "wfw"

        private const val reportLevel: String = "INFO"

        private const val analysisDuration: String = "04:00:00"

        private const val remoteServerAddress = "www.company.example"

        private const val useDefaultGateway: Boolean = true

        private const val generatePingTraffic = true

        /**
         * Gson needs a Type object for the target class, captured here through an anonymous
         * TypeToken subclass.
         */
        val wlanCodeType: Type = object : TypeToken<WlanCodes>() {}.type
        /**
         * Each list is filled only by its init function, which appends with addAll, so a second
         * instance adds the same codes a second time.
         */
        val roamingReportsCodes = mutableListOf<Int>()
        val voiceReportsCodes = mutableListOf<Int>()
        /**
         * Keys are code strings as read from the asset, or deauth codes with "400" appended;
         * values are the reason texts.
         */
        val wlanReasonCodes: HashMap<String, String> = hashMapOf()

        /**
         * Each stays null until initDefaultLoggingCommand or setAnalysisCommand has run for it.
         */
        var loggingCommand: JSONObject? = null
        var roamingAnalysisCommand: JSONObject? = null
        var voiceAnalysisCommand: JSONObject? = null

        /**
         * Comma-separated protocol:port pairs; setAnalysisCommand does not use it unless a caller
         * passes it as portProtocolCombination, whose default is an empty string.
         */
        const val voicePktFilterRule = "TCP:5060,UDP:5060,TCP:5061,UDP:5061"

        /**
         * Every feature other than ROAM_FEATURE takes the voice branch. The returned object is the
         * same instance kept in the companion field, so later changes by the caller also change
         * the kept command. If a put throws, the object is returned with only the keys added
         * before the failure.
         */
        fun setAnalysisCommand(
            analysisFeature: AnalysisFeature,
            portProtocolCombination: String = ""
        ): JSONObject {

            val analysisCommand = JSONObject()
            try {
                analysisCommand.put(ANALYSIS_TYPE, analysisFeature.feature)
                analysisCommand.put(USE_DEFAULT_GATEWAY, useDefaultGateway)
                // The SSID is always the literal "ssid" here, not a value the caller supplies.
                analysisCommand.put(SSID_TO_ANALYSE, "ssid")
                analysisCommand.put(SESSION_NAME, sessionName)
                analysisCommand.put(ACTIVITY_MODE, AnalysisMode.PASSIVE_MODE.mode)
                analysisCommand.put(REPORT_LEVEL, reportLevel)
                analysisCommand.put(ANALYSIS_DURATION, analysisDuration)
                analysisCommand.put(REMOTE_SERVER_ADDRESS, remoteServerAddress)


                if (analysisFeature == AnalysisFeature.ROAM_FEATURE) {
                    analysisCommand.put(GENERATE_PING_TRAFFIC, generatePingTraffic)
                    roamingAnalysisCommand = analysisCommand
                } else {
                    analysisCommand.put(VOICE_PKT_FILTER_RULE, portProtocolCombination)
                    voiceAnalysisCommand = analysisCommand
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return analysisCommand
        }

        /**
         * Each call replaces loggingCommand with a new object, so earlier edits to it are lost.
         */
        fun initDefaultLoggingCommand() {
                loggingCommand = JSONObject()
                try {
                    // adding storage size
                    loggingCommand?.put(MAX_STORAGE_SIZE, maxStorageSize)

                    // adding capture file name
                    loggingCommand?.put(CAPTURE_FILE_NAME, captureFileName)

                    // adding max file size
                    loggingCommand?.put(MAX_FILE_SIZE, maxFileSize)

                    // adding the packet capture type
                    loggingCommand?.put(PACKET_CAPTURE_TYPE, packetCaptureType)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        fun initRoamingAnalysisWlanCodes() {
            // Kotlin ranges include both ends, so 600..637 adds 38 codes; the four ranges add 71
            // codes in all.
            roamingReportsCodes.addAll(600..637)
            roamingReportsCodes.addAll(641..653)
            roamingReportsCodes.addAll(663..664)
            roamingReportsCodes.addAll(800..817)
            }
        fun initVoiceAnalysisWlanCodes() {
            // These ranges fill the gaps between the roaming ranges: 638..640 adds 3 codes and
            // 654..662 adds 9, so 12 voice codes in all.
            voiceReportsCodes.addAll(638..640)
            voiceReportsCodes.addAll(654..662)
            }
        /**
         * The whole asset is read into one string. If reading fails, the error is logged and the
         * map keeps whatever it already held.
         */
        fun initAnalysisReasonCodes(ctx: Context) {
                val jsonString: String
                try {
                    val ins: InputStream = ctx.assets.open("codes.json")
                    jsonString = ins.bufferedReader().use { it.readText() }
                } catch (ex: IOException) {
                    Timber.e("AnalysisUtil: IOException ${ex.message}")
                    return
                }
                try {
                    val wlanCodes = GsonHelper.gson.fromJson<WlanCodes>(jsonString, wlanCodeType)
                    initReasonCodeMapping(wlanCodes)
                } catch (e: IOException) {
                    Timber.e("AnalysisUtil: IOException ${e.message}")
                }
            }

        /**
         * Lists are merged in this order, and a later list overwrites any earlier entry with the
         * same key.
         */
        private fun initReasonCodeMapping(wlanCodes: WlanCodes) {
            wlanCodes.assoccodes.forEach { reasonCode -> wlanReasonCodes[reasonCode.code] = reasonCode.reason }
            wlanCodes.authcodes.forEach { reasonCode -> wlanReasonCodes[reasonCode.code] = reasonCode.reason }
            // deauth codes are stored with a "400" suffix on their code
            wlanCodes.deauthcode.forEach { reasonCode -> wlanReasonCodes[reasonCode.code + "400"] = reasonCode.reason }
            wlanCodes.internalCodes.forEach { reasonCode -> wlanReasonCodes[reasonCode.code] = reasonCode.reason }
            wlanCodes.roamInfoCodes.forEach { reasonCode -> wlanReasonCodes[reasonCode.code] = reasonCode.reason }
            wlanCodes.icmpCodes.forEach { reasonCode -> wlanReasonCodes[reasonCode.code] = reasonCode.reason }
            wlanCodes.analysisReasonCodes.forEach { reasonCode -> wlanReasonCodes[reasonCode.code] = reasonCode.reason }
            wlanCodes.failureReasonCodes.forEach { reasonCode -> wlanReasonCodes[reasonCode.code] = reasonCode.reason }

        }

    }

    /**
     * Runs on every construction, in this order; the asset is opened with the context given to the
     * constructor.
     */
    init {
        initRoamingAnalysisWlanCodes()
        initVoiceAnalysisWlanCodes()
        initDefaultLoggingCommand()
        initAnalysisReasonCodes(context)
    }
}
