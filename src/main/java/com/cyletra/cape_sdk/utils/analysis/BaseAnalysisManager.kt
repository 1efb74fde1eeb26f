/*
 * Drives one Wi-Fi analysis feature on the WFW support service: it starts and stops the analysis,
 * registers two event listeners, and turns incoming reports into database rows. Every public call
 * re-reads the manager from the WfwService singleton and treats a missing manager as an unlicensed
 * device. startAnalysis starts the feature and then registers the listeners. Reports then arrive
 * on the report listener, where roaming reports pass through the Python "roaming" triage module
 * and voice reports are saved directly. Subclasses supply the context, log tag, feature type and
 * the per-event save filter, and isEnabled gates whether any report is saved.
 */
package com.cyletra.cape_sdk.utils.analysis

import android.content.Context
import android.os.RemoteException
import com.cyletra.cape_sdk.data.database.DatabaseHelper
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.enums.AnalysisFeature
import com.cyletra.cape_sdk.models.analysis.AnalysisReasonCode
import com.cyletra.cape_sdk.models.analysis.AnalysisStat
import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.wfw.WfwService
import com.chaquo.python.Python
import com.fasterxml.jackson.core.type.TypeReference
import com.zebra.wfwsupportlib.event.AnalysisReports
import com.zebra.wfwsupportlib.event.IWFWEvent
import com.zebra.wfwsupportlib.event.IWFWEventListener
import com.zebra.wfwsupportlib.event.Status
import com.zebra.wfwsupportlib.event.WFWGenericEvent
import com.zebra.wfwsupportlib.manager.IWFWSupportManager
import org.json.JSONObject
import timber.log.Timber
import java.util.UUID

abstract class BaseAnalysisManager : IAnalysisManager {

    /**
     * Cached manager reference, overwritten from WfwService at the start of each public method and
     * on each read of isAnalysisRunning; null means no manager was available at the last lookup.
     */
    private var wfwManager: IWFWSupportManager? = null
    abstract val context: Context
    abstract val TAG: String
    /**
     * Command sent by stopAnalysis; startAnalysis builds and sends its own local command of the
     * same name, not this property.
     */
    abstract val analysisCommand: String
    /**
     * Passed to both listener registrations and unregistrations; startAnalysis builds a roaming
     * command when it is 0 and a voice command for any other value.
     */
    abstract val featureType: Int

    /**
     * Guards against registering the same listeners twice; set only by registerAnalysisListeners
     * and cleared only by unregisterListeners.
     */
    override var listenersRegistered = false
    /**
     * When false, the report listener still receives and triages reports but saves none of them.
     */
    override var isEnabled = false

    /**
     * Returns true whenever a manager is available, even when the listeners were already
     * registered and nothing was done; returns false only when the service or its manager is
     * missing.
     */
    @Throws(RemoteException::class)
    override fun registerAnalysisListeners(): Boolean {
        val wfwService = WfwService.getInstance(context).wfwWifiService
        if (wfwService != null) {
            wfwManager = wfwService.wfwManager
            if (wfwManager != null) {
                if (!listenersRegistered) {
                    wfwManager?.WFWFeatureClass()?.WFWAnalysisManager()
                        ?.WFWRegisterFeatureStatusEvents(
                            featureType,
                            wfwFeatureStatusListener
                        )
                    wfwManager?.WFWFeatureClass()?.WFWAnalysisManager()
                        ?.WFWRegisterReportEvents(
                            featureType,
                            wfwEventReportListener
                        )
                    // Set only after both registration calls return, so an exception from either
                    // call leaves the flag false and a later call attempts both registrations
                    // again.
                    listenersRegistered = true
                    Timber.d("$TAG: Listeners registered")
                }
                return true
            } else {
                Timber.e("$TAG: Device is not licensed")
            }
        } else {
            Timber.e("$TAG: IWFWWifiService is empty")
        }
        return false
    }

    /**
     * Returns true only when a start attempt reports success; returns false when analysis was
     * already running (after registering listeners), on a code18 error, after every attempt fails,
     * on any exception, or when the service is missing.
     */
    override fun startAnalysis(): Boolean {
        try {
            if (WfwService.getInstance(context).wfwWifiService != null) {
                wfwManager = WfwService.getInstance(context).wfwWifiService?.wfwManager
                if (wfwManager == null) {
                    Timber.e("$TAG: Device is not licensed")
                    return false
                }
                if (!isAnalysisRunning) {
                    // Retry until the analysis starts; error "code18" aborts immediately
                    for (i in 0..RETRY_ATTEMPT) {
                        // The range 0..RETRY_ATTEMPT is inclusive, giving 11 attempts with a 20 s
                        // sleep after every failed one, so a call that never succeeds blocks the
                        // calling thread for about 220 s; the port config is re-read each attempt
                        // and falls back to a fixed default when no preference is stored.
                        val portProtocolConfig =
                            (AppPreferencesManager.getInstance(context).portProtocolConfig
                                ?: "TCP:5060,UDP:5060,TCP:5061,UDP:5061")
                        // The command is built for this manager's feature (roaming is 0), which
                        // also sets the analysisCommand property that stopAnalysis sends.
                        val analysisCommand =
                            AnalysisUtil.setAnalysisCommand(
                                if (featureType == 0) AnalysisFeature.ROAM_FEATURE else AnalysisFeature.VOICE_FEATURE,
                                portProtocolConfig
                            ).toString()
                        Timber.d("Start analysis with setting: $analysisCommand")
                        // A null Status, from a missing manager chain or a null reply, counts as a
                        // failed attempt and is retried.
                        val status = wfwManager?.WFWFeatureClass()?.WFWAnalysisManager()
                            ?.WFWStartAnalysis(analysisCommand) as Status?
                        if (status != null) {
                            if (status.status) {
                                Timber.d("$TAG: Status : Analysis started")
                                // Listeners are registered only after the start succeeds, and the
                                // result of registration is ignored.
                                registerAnalysisListeners()
                                return true
                            } else {
                                Timber.e("$TAG: Status : Analysis not started 1: ${Jackson.toJson(status)} ")
                                // Case-insensitive substring match on the error code text; any
                                // other error code falls through to the sleep and the next
                                // attempt.
                                if (status.errorCode.toString().contains("code18", true)) return false
                                Thread.sleep(TIME_INTERVAL)
                            }
                        } else {
                            Timber.e("$TAG: Status : Analysis not started 2")
                            Thread.sleep(TIME_INTERVAL)
                        }
                    }
                } else {
                    Timber.w("$TAG: Status : Analysis already running")
                    registerAnalysisListeners()
                }
            }
        } catch (e: Exception) {
            // Also catches RemoteException from isAnalysisRunning and InterruptedException from
            // the sleep, ending the retries with false.
            Timber.e("$TAG: ${e.message}")
        }
        return false
    }

    /**
     * Sends the stored analysisCommand property and returns true only on a successful Status, in
     * which case it also marks WfwService as not connected.
     */
    override fun stopAnalysis(): Boolean {
        try {
            if (WfwService.getInstance(context).wfwWifiService != null) {
                wfwManager = WfwService.getInstance(context).wfwWifiService?.wfwManager
                if (wfwManager == null) {
                    Timber.e("$TAG: Device is not licensed")
                    return false
                }
                // When the service reports no running analysis, no stop is sent and the method
                // returns false.
                if (isAnalysisRunning) {
                    val status =
                        wfwManager?.WFWFeatureClass()?.WFWAnalysisManager()
                            ?.WFWStopAnalysis(analysisCommand) as Status?
                    if (status != null) {
                        if (status.status) {
                            Timber.d("$TAG: Status : Analysis stopped")
                            WfwService.getInstance(context).connected = false
                            return true
                        } else {
                            Timber.e("$TAG: Status : Analysis not stopped, null status")
                        }
                    } else {
                        Timber.e("$TAG: Status : Analysis not stopped")
                    }
                } else {
                    Timber.w("$TAG: Status : Cannot stop Analysis. Analysis not running")
                }
            }
        } catch (e: Exception) {
            Timber.e("$TAG: ${e.message}")
        }
        return false
    }

    /**
     * Refreshes the cached manager on each read and yields false when the service or manager is
     * missing; the query always passes 1, whatever featureType is.
     */
    @get:Throws(RemoteException::class)
    override val isAnalysisRunning: Boolean get() {
        wfwManager = WfwService.getInstance(context).wfwWifiService?.wfwManager
        return (wfwManager?.WFWFeatureClass()?.WFWAnalysisManager()
            ?.WFWAnalysisRunningStatus(1) ?: false) as Boolean
    }

    /**
     * Only logs the feature status outcome, changes no state of this manager, and always returns
     * 0.
     */
    private val wfwFeatureStatusListener: IWFWEventListener =
        object : IWFWEventListener.Stub() {
            override fun onEvent(eventType: Int, iwfwEvent: IWFWEvent): Int {
                val status: Status? = (iwfwEvent as WFWGenericEvent<*>).toEvent() as Status?
                if (status != null) {
                    if (status.status) {
                        Timber.d("$TAG: Analysis success")
                    } else {
                        Timber.e("$TAG: ${status.errorCode}")
                    }
                }
                return 0
            }

            override fun getPauseStatus(): Int {
                return 0
            }
        }


    /**
     * Receives analysis reports; a report is saved only when isEnabled is true and the subclass
     * filter accepts its wlanCode and JSON.
     */
    private val wfwEventReportListener: IWFWEventListener =
        object : IWFWEventListener.Stub() {
            override fun onEvent(eventType: Int, iwfwEvent: IWFWEvent): Int {
                Timber.i("$TAG: IWFWEventListener onEvent $eventType event: $iwfwEvent")

                val report = ((iwfwEvent as WFWGenericEvent<*>).toEvent() as AnalysisReports).analysisReports
                val jobject = JSONObject(report)

                // optInt yields 0 when wlanCode is absent or not numeric, so such reports are
                // classified by whether 0 is in voiceReportsCodes.
                val wlanCode = jobject.optInt("wlanCode")
                val isVoiceEvent = AnalysisUtil.voiceReportsCodes.contains(wlanCode)

                if (!isVoiceEvent) {   //Only Roaming events should be sent to python for triage
                    try {
                        val py = Python.getInstance()
                        val module = py.getModule("roaming")
                        // Triage runs on every roaming report before the enabled and filter
                        // checks, so the stateful triage module also sees reports that end up
                        // unsaved.
                        val reportTriaged = module.callAttr("stateful_roaming_triage", report)
                        Timber.d("RPy found $reportTriaged")
                        if (!checkIfEventShouldBeSaved(wlanCode, jobject) || !isEnabled)
                            return 0
                        // Only triage results containing the roaming event key are saved, storing
                        // the last entry of analysis_events together with the full triage string
                        // and its issue_occurred flag.
                        if (reportTriaged.toString().contains(ROAMING_EVENT_KEY)) {
                            Timber.d("$TAG: Event: data: $report")
                            // A missing key, invalid JSON or an empty events array (index -1)
                            // throws into the catch below, so nothing is saved for that report.
                            val events =
                                JSONObject(reportTriaged.toString()).getJSONArray(
                                    ANALYSIS_EVENTS_KEY
                                )
                            saveEventData(
                                events.getJSONObject(events.length() - 1),
                                isVoiceEvent,
                                reportTriaged.toString(),
                                JSONObject(reportTriaged.toString()).getBoolean(ISSUE_OCCURRED_KEY)
                            )
                        }
                    } catch (e: Exception) {
                        Timber.e("$TAG ${e.message}")
                    }
                } else {               //Send Voice event with Severity Info or higher to DB
                    // Voice reports skip triage and are saved as the raw report JSON, with no
                    // triage string.
                    if (checkIfEventShouldBeSaved(wlanCode, jobject) && isEnabled && isVoiceEvent) {
                        Timber.d("$TAG: Voice event data: $report")
                        saveEventData(jobject, isVoiceEvent)
                    }
                }
                return 0
            }

            override fun getPauseStatus(): Int {
                return 0
            }
        }

    /**
     * Subclass filter applied to every report before saving; returning false drops the report on
     * both the roaming and voice paths.
     */
    abstract fun checkIfEventShouldBeSaved(wlanCode: Int, json: JSONObject): Boolean


    /**
     * Stamps the JSON with a fresh UUID, which mutates the caller's object. It then maps the JSON
     * to AnalysisStat and adds text for the reason and wlan codes from
     * AnalysisUtil.wlanReasonCodes. Depending on severity, it writes one database row or none.
     */
    private fun saveEventData(
        json: JSONObject,
        isVoiceEvent: Boolean,
        reportTriaged: String? = null,
        issueOccurred: Boolean? = null
    ) {
        json.put("uuid", UUID.randomUUID().toString())
        val analysisStat: AnalysisStat =
            Jackson.DEFAULT_MAPPER.readValue(json.toString(),
                object : TypeReference<AnalysisStat>() {})

        val analysisReasonCodes = mutableListOf<AnalysisReasonCode>()
        // Entries with a null reasonCode are dropped; codes missing from the lookup map get a null
        // description.
        analysisStat.reasonsCodes?.map { item ->
            item.reasonCode?.let {
                AnalysisReasonCode(
                    it, item.packetIds,
                    AnalysisUtil.wlanReasonCodes[it.toString()]
                )
            }?.let { analysisReasonCodes.add(it) }
        }
        // If no entry had a reasonCode, the deserialized list is kept unchanged rather than
        // replaced with an empty one.
        if (analysisReasonCodes.isNotEmpty())
            analysisStat.reasonsCodes = analysisReasonCodes

        analysisStat.wlanCode?.let {
            analysisStat.wlanMessage = AnalysisUtil.wlanReasonCodes[it.toString()]
        }
        analysisStat.roaming = !isVoiceEvent
        if (isVoiceEvent) {
            analysisStat.service =
                AppPreferencesManager.getInstance(context).voiceService
            // Routing uses the report's own severity: INFO is saved with success = true, ERROR
            // and WARNING with success = false. Any other value is not saved.
            if (json.optString(SEVERITY) == SEVERITY_INFO) {
                DatabaseHelper.getDbInstance()
                    .saveAnalysisEvent(analysisStat, success = true, roaming = false, "")
            } else if (json.optString(SEVERITY) == SEVERITY_ERROR || json.optString(
                    SEVERITY
                ) == SEVERITY_WARNING
            ) {
                DatabaseHelper.getDbInstance()
                    .saveAnalysisEvent(analysisStat, success = false, roaming = false, "")
            }
        } else {
            // The roaming caller always passes issueOccurred and reportTriaged. The stored
            // severity comes from issue_occurred, while the routing below uses the event's own
            // severity field. For example, an event with severity WARNING and issue_occurred false
            // is saved with success false but severity INFO.
            val analyticStat = analysisStat.copy(
                severity = if (issueOccurred!!) SEVERITY_ERROR else SEVERITY_INFO
            )
            // Severity matching is exact and case-sensitive; a roaming event with any other
            // severity, or none, is not saved.
            if (json.optString(SEVERITY) == SEVERITY_INFO) {
                DatabaseHelper.getDbInstance()
                    .saveAnalysisEvent(
                        analyticStat,
                        success = true,
                        roaming = true,
                        reportTriaged!!
                    )
            } else if (json.optString(SEVERITY) == SEVERITY_ERROR || json.optString(
                    SEVERITY
                ) == SEVERITY_WARNING
            ) {
                DatabaseHelper.getDbInstance()
                    .saveAnalysisEvent(
                        analyticStat,
                        success = false,
                        roaming = true,
                        reportTriaged!!
                    )
            }
        }
    }

    /**
     * Does nothing unless listeners are registered; the flag is cleared only after both unregister
     * calls complete, so a missing service or manager leaves it true for a later call.
     */
    override fun unregisterListeners() {
        if (!listenersRegistered) return
        Timber.d("$TAG unregistering listeners")
        if (WfwService.getInstance(context).wfwWifiService != null) {
            wfwManager = WfwService.getInstance(context).wfwWifiService?.wfwManager
            if (wfwManager == null) {
                Timber.e("$TAG: Device is not licensed")
                return
            } else {
                wfwManager?.WFWFeatureClass()?.WFWAnalysisManager()
                    ?.WFWUnRegisterFeatureStatusEvents(
                        featureType,
                        wfwFeatureStatusListener
                    )
                wfwManager?.WFWFeatureClass()?.WFWAnalysisManager()
                    ?.WFWUnRegisterReportEvents(
                        featureType,
                        wfwEventReportListener
                    )
                listenersRegistered = false
                Timber.d("$TAG: Listeners successfully unregistered")
            }
        } else {
            Timber.e("$TAG: IWFWWifiService is empty")
        }
    }

    companion object {
        /**
         * Milliseconds slept after each failed start attempt.
         */
        private const val TIME_INTERVAL = 20000L
        /**
         * Highest loop index, so startAnalysis makes RETRY_ATTEMPT + 1 attempts.
         */
        private const val RETRY_ATTEMPT = 10

        val VOICE_ANALYSIS_KEY = listOf("VOICE", "SIP_ANALYSIS")

        const val ANALYSIS_NAME = "analysisName"
        /**
         * Keys read from the JSON string returned by the triage module.
         */
        const val ROAMING_EVENT_KEY = "roaming_event"
        const val ISSUE_OCCURRED_KEY = "issue_occurred"
        const val ANALYSIS_EVENTS_KEY = "analysis_events"
        const val SEVERITY = "severity"
        const val SEVERITY_INFO = "INFO"
        const val SEVERITY_WARNING = "WARNING"
        const val SEVERITY_ERROR = "ERROR"
    }
}
