/*
 * Runs the test cycle on Zebra devices. Each run uploads a pending failed capture, runs the
 * default tests with roaming and voice analysis tests rebuilt from database events, runs the
 * configured tests, and turns the results into issues. A voice analysis config is not run as a
 * test: it becomes a sorted port/protocol filter string kept in preferences, with a restart flag
 * set when the filter changes. runTriage may start a packet capture depending on the pcap mode and
 * reruns the failing test while capturing. It then either drops the issue when the rerun passes or
 * attaches the uploaded capture. State is shared through the inherited defaultTests list, the
 * issue store and preferences.
 */
package com.cyletra.cape_sdk.testing

import android.content.Context

import com.cyletra.cape_sdk.SystemHelper
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.clients.DeviceGatewayService
import com.cyletra.cape_sdk.data.database.DatabaseHelper
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.event.EventBuilder
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.BaseModel.Common
import com.cyletra.cape_sdk.models.BaseModel.Settings
import com.cyletra.cape_sdk.models.EventCode
import com.cyletra.cape_sdk.models.Files
import com.cyletra.cape_sdk.models.Issue
import com.cyletra.cape_sdk.models.PcapIssue
import com.cyletra.cape_sdk.models.PortProtocol
import com.cyletra.cape_sdk.models.RawCheck
import com.cyletra.cape_sdk.models.TestConfig
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.models.analysis.AnalysisStat
import com.cyletra.cape_sdk.models.extras.IssueExtra
import com.cyletra.cape_sdk.repositories.ApiRepository
import com.cyletra.cape_sdk.testing.tests.ConfiguredTest
import com.cyletra.cape_sdk.testing.tests.RoamingAnalysis
import com.cyletra.cape_sdk.testing.tests.Test
import com.cyletra.cape_sdk.testing.tests.VoiceAnalysis
import com.cyletra.cape_sdk.testing.triage.CheckResult
import com.cyletra.cape_sdk.testing.triage.IssueCode
import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.utils.analysis.AnalysisUtil
import com.cyletra.cape_sdk.utils.extensions.formatForFile
import com.cyletra.cape_sdk.utils.extensions.formatForUpload
import com.cyletra.cape_sdk.utils.packetcapture.PacketCaptureManager
import com.cyletra.cape_sdk.utils.packetcapture.PcapProcessResponse
import com.cyletra.uxi.android.RTTLocationProvider

import io.sentry.Sentry

import java.util.Locale
import java.util.Optional
import java.util.UUID
import java.util.stream.Collectors
import java.util.stream.Stream

import kotlin.streams.toList

import org.json.JSONObject
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

import timber.log.Timber

/** ZEBRA_ROAM_FAILED's own text, read before any roaming event's reason replaces it. */
private val ROAM_FAILED_DESCRIPTION = IssueCode.ZEBRA_ROAM_FAILED.description

/**
 * Test runner for Zebra devices, adding roaming and voice analysis tests.
 */
class ZebraTestRunner(
        context: Context,
        prefsManager: PreferencesManager,
        wifiHelper: WifiHelper?,
        systemHelper: SystemHelper?,
        deviceUid: String?,
        deviceAccessToken: String?,
        apiRepository: ApiRepository,
        rttLocationProvider: RTTLocationProvider,
        settings: Settings,
        service: DeviceGatewayService

) : TestRunner(
        context, prefsManager, wifiHelper, systemHelper,
        deviceUid, deviceAccessToken, apiRepository, rttLocationProvider, settings, service
) {


    /**
     * The body is a lambda called at once by the trailing (), so run returns the RunResult built
     * at its end. Results stored from earlier runs are merged in ahead of new ones. Default
     * results feed only the analysis issues, configured results feed the resolved and triaged
     * issues, and both go into testResults, with configured entries unwrapped to their TestResult.
     */
    override fun run(
            common: Common,
            testConfigs: List<TestConfig>
    ) = {
        //Try to upload a previously failed PCAP if any.
        pcapUploader.uploadFailedPcap()

        //Run default tests
        val defaultTestResults = TestStore.retrieveDefaultTestsToUpload() + runDefaults(common)
        Timber.tag(TAG).d("Generated %s results for default tests", defaultTestResults.size)

        var result = TestStore.retrieveConfiguredTestsToUpload()

        testConfigs.firstOrNull { config -> config.type == VOICE_ANALYSIS }?.let {

            // Only the first voice analysis config is applied. Voice analysis configs are filtered
            // out of runConfigured below, so they never run as tests.
            processVoiceConfig(it as TestConfig.VoiceAnalysis)

        }

        //Add tests from the config.
        val configTestResults = runConfigured(
                common,
                testConfigs.filterNot { it.type == VOICE_ANALYSIS }
        )

        if (!configTestResults.isNullOrEmpty())
            result += configTestResults


        Timber.tag(TAG).d("Generated %d results for configured tests", result.size)

        //Issues
        val resolvedIssues = resolveIssues(common, result)
        Timber.tag(TAG).d("Generated %d resolved issues", resolvedIssues.size)
        val analysisIssues = getAnalysisIssues(common, defaultTestResults)
        Timber.tag(TAG).d("Generated %d analysis issues", analysisIssues.size)
        val triagedIssues = triageIssues(common, result)
        Timber.tag(TAG).d("Generated %d triaged issues", triagedIssues.size)

        //Generated TestResults
        val testResults: List<TestResult<*>> = Stream.concat(
                defaultTestResults.stream(),
                result.stream()
                        .map(ConfiguredTestResult::result))
                .collect(Collectors.toList())

        val issues = resolvedIssues + triagedIssues + analysisIssues

        Timber.tag(TAG)
                .d("Generated %s test results and %s issues", testResults.size, issues.size)

        RunResult(testResults, issues)
    }()


    private fun processVoiceConfig(voiceConfig: TestConfig.VoiceAnalysis) {

        // service must be non-null; a null service throws before any preference is changed.
        prefsManager.saveVoiceService(voiceConfig.service!!)

        val portProtocolCombination = buildPortProtocolCombination(voiceConfig)

        // With nothing stored yet, the previous value counts as empty, so an empty new combination
        // is equal and sets no restart.
        val previousPortProtocolCombination = prefsManager.portProtocolConfig?:""
        val equals = portProtocolCombination == previousPortProtocolCombination

        // An empty combination falls back to the default one, so it is no change when the default was already in use.
        if (!equals && !(previousPortProtocolCombination == AnalysisUtil.voicePktFilterRule && portProtocolCombination.isEmpty())) {

            // This method only ever sets the flag to true and never clears it.
            prefsManager.saveRestartVoiceAnalysis(true)
        }

        // An empty combination stores AnalysisUtil.voicePktFilterRule, which is the case the
        // restart check above excuses on the next run.
        if (portProtocolCombination.isEmpty())
            prefsManager.savePortProtocolConfig(AnalysisUtil.voicePktFilterRule)
        else
            prefsManager.savePortProtocolConfig(portProtocolCombination)

    }

    /**
     * Builds the filter string from the config's port/protocol entries. For example, port 5060
     * with "udp/tcp" and port 443 with "tcp" give "TCP:443,TCP:5060,UDP:5060". No entries give "".
     */
    private fun buildPortProtocolCombination(voiceConfig: TestConfig.VoiceAnalysis): String {

        val str = StringBuilder()

        val list = mutableListOf<PortProtocol>()

        voiceConfig.voiceAnalysis.forEach {
            // protocol must be non-null or this throws. A value such as "udp/tcp" yields one entry
            // per part under the same port, uppercased with the default locale.
            val protocol = it.protocol!!
            protocol.split("/").forEach { prot ->
                list.add(PortProtocol(it.port, prot.uppercase(Locale.getDefault())))
            }
        }

        // Sorting by port, then protocol, makes the string independent of config order, so
        // reordered entries do not count as a change against the stored value. Duplicate pairs are
        // kept.
        val sorted = list.sortedWith(compareBy(PortProtocol::port, PortProtocol::protocol))

        sorted.forEachIndexed { i, it ->
            if (i != 0) {
                str.append(",")

            }
            str.append("${it.protocol}:${it.port}")
        }


        return str.toString()
    }

    /**
     * Run the default tests.
     *
     * @param common The device information common to all models.
     * @return The list of test data.
     */
    override fun runDefaults(common: Common): List<TestResult<*>> {
        // Analysis tests from the previous run are removed first. Without this, every run would
        // add another copy of each stored event's test to defaultTests.
        removePreviousAnalysisTests()
        addAnalysisTests()

        return super.runDefaults(common)

    }

    private fun addAnalysisTests() {
        addRoamingAnalysisTests()
        addVoiceAnalysisTests()

    }

    private fun addRoamingAnalysisTests() {
        // Each entry pairs a stored event object with its JSON string; the JSON holds an
        // analysis_events array and the roaming event name.
        val roamEvents = DatabaseHelper.getDbInstance().retrieveRoamEvents()
        for (i in roamEvents.indices) {

            // An entry with an empty JSON string cannot be analysed, so it is deleted from the
            // database and skipped; its uuid must be non-null.
            if (roamEvents[i].second == "") {
                DatabaseHelper.getDbInstance().deleteEvent(roamEvents[i].first.uuid!!)
                continue
            }
            val rawChecks: MutableList<RawCheck> = ArrayList()
            val reasonCodes = ArrayList<String>()
            var issueCode = IssueCode.ZEBRA_ROAM_FAILED
            // Each roaming event starts from the code's own text. The reason is kept across its
            // analysis events: one without a WLAN code reuses the previous reason, and any reason
            // code is appended to it.
            var reason = ROAM_FAILED_DESCRIPTION
            val roamEventString = roamEvents[i].second
            val jsonRoamEvent = JSONObject(roamEventString)
            val analysisEvents = jsonRoamEvent.getJSONArray("analysis_events")
            for (j in 0 until analysisEvents.length()) {
                // Each array element is turned back into JSON text and read as an AnalysisStat. A
                // null stat still passes the steps below until stat!! at the raw check, where it
                // throws.
                val stat = Jackson.fromJson(analysisEvents[j].toString(), AnalysisStat::class.java)
                val eventDateTime = "${stat?.eventDate} ${stat?.timeStamp}"
                Timber.tag(TAG).d(Instant.now().toString())
                val timeStamp: Instant? = try {
                    // Text that does not match yyyy_MM_dd HH:mm:ss:SSS, including a missing part
                    // printed as "null", leaves the check without a time instead of failing the
                    // event.
                    LocalDateTime.parse(eventDateTime, DateTimeFormatter.ofPattern("yyyy_MM_dd HH:mm:ss:SSS"))
                            .atZone(ZoneId.of("UTC")).toInstant()
                } catch (e: DateTimeParseException) {
                    null.also { Timber.e("Unable to parse roaming event date: $eventDateTime") }
                }
                // Going through toInt and back to a string means a code like "05" is looked up as
                // "5"; non-numeric text throws.
                stat?.wlanCode?.toInt()?.let {
                    if (AnalysisUtil.wlanReasonCodes[it.toString()].isNullOrBlank()) {
                        Sentry.capture("Could not map the following WLANCODE: $it")
                    }
                    // An unmapped code is reported to Sentry and resets the reason to an empty
                    // string, so later appends start from "".
                    reason = AnalysisUtil.wlanReasonCodes[it.toString()] ?: ""
                }

                // Only the first reason code is used. If the WLAN code maps to text A and the
                // first reason code maps to B, the reason becomes "A (B)". A later event with only
                // reason code C makes it "A (B) (C)".
                stat?.reasonsCodes?.firstOrNull()?.reasonCode?.let {
                    AnalysisUtil.wlanReasonCodes[it.toInt().toString()]?.let { reasonFound ->
                        reason = "$reason ($reasonFound)"
                    }
                }
                reasonCodes.add(reason)


                // Severity other than ERROR or WARNING, including null, is treated as INFO.
                val status = when (stat?.severity) {
                    "ERROR" -> CheckResult.Status.ERROR
                    "WARNING" -> CheckResult.Status.WARNING
                    else -> CheckResult.Status.INFO
                }
                val rawCheck = RawCheck(
                        raw = Jackson.toJson(stat!!),
                        errorMessage = reason,
                        status = status,
                        time = timeStamp
                )
                rawChecks.add(rawCheck)
                // This writes to the shared ZEBRA_ROAM_FAILED constant, so after the loop its
                // description holds the last analysis event's reason for any later reader of that
                // code.
                issueCode.description = reason
            }
            // The stored event's string is replaced by the analysis events alone, serialized with
            // Jackson.
            roamEvents[i].first.eventString = Jackson.toJson(analysisEvents)
            defaultTests.add(
                    RoamingAnalysis(
                            analysisStat = roamEvents[i].first,
                            rawValues = rawChecks,
                            roamingEvent = JSONObject(roamEvents[i].second)
                                    .getString(ROAMING_EVENT_NAME)
                    )
            )
        }
    }


    private fun addVoiceAnalysisTests() {
        val voiceEvents = DatabaseHelper.getDbInstance().retrieveVoiceEvents()
        for (event in voiceEvents) {
            // One VoiceAnalysis test per stored voice event, built from the event object alone.
            defaultTests.add(VoiceAnalysis(event.first))
        }

    }

    private fun removePreviousAnalysisTests() {
        defaultTests.removeIf {
            it is RoamingAnalysis
        }
        defaultTests.removeIf {
            it is VoiceAnalysis
        }
    }

    override fun runTriage(
            common: Common,
            test: ConfiguredTest<*, *>,
            result: TestResult<*>
    ): Issue? {

        // Both the result's error and a matching issue code are required; either being null
        // throws. The store lookup below uses this first code even if triage later swaps it for a
        // root-cause code.
        var issueCode = triageLite.findIssueCode(test as Test<*>, result.error!!)!!

        //See if there's a previous existing issue
        val optionalIssue = issueStore.get(test.service, issueCode)

        // Decided before triage, from the pcap mode and whether a stored issue already carries a
        // capture.
        val pcapStarted = startPCAP(optionalIssue)


        val pcapFileName = UUID.randomUUID().toString()
        val pcapFormattedFileName = pcapFileName.formatForFile()

        // Stays true when no capture is wanted. The later pcap branch is then skipped through
        // pcapStarted and is not treated as a failed capture.
        var statusOfCapture = true
        //start the pcap
        if (pcapStarted) {
            initializePacketCapturing(pcapFormattedFileName)
            statusOfCapture = pcapReader.startPacketCapture(pcapFormattedFileName)
        }

        //Triage
        val triageResult = triageLite.performTriage(
                common,
                issueCode,
                issueCode.description,
                test,
                result.error
        )




        // A root cause found by triage overrides the code of the issue created below.
        if (triageResult.rootCause?.issueCode != null) {
            issueCode = triageResult.rootCause!!.issueCode!!
        }
        //Generate the issue
        var newIssue = Issue.newConfirmed(
                common,
                issueCode,
                test.service!!,
                IssueExtra(triageResult, test.service!!)
        )

        //check case on multiple confirmations of same issue
        if (optionalIssue.isPresent) {
            // A repeat of a stored issue is reconfirmed instead of replaced. When it carries
            // configMetadata, that metadata is first copied onto common, which is changed in place
            // for later users of the same object.
            if (optionalIssue.get().configMetadata.isNullOrEmpty()) {
                newIssue = optionalIssue.get().reconfirm(common, IssueExtra(triageResult, test.service!!))
            } else {
                common.configMetadata = optionalIssue.get().configMetadata
                newIssue = optionalIssue.get().reconfirm(common, IssueExtra(triageResult, test.service!!))
            }
        }

        if (pcapStarted) {
            if (statusOfCapture) {
                //Perform the test again for real time data.
                val pcapResult = performPcapProcess(test, pcapFormattedFileName, common, newIssue)
                if (!pcapResult.information.isNullOrEmpty()) {
                    // A passing rerun means the problem is gone. An event records the triage, and
                    // null is returned without storing the issue.
                    if (pcapResult.information == EventCode.TRIAGE_NO_ISSUE.message) {
                        EventBuilder.buildTriageNoIssueEvent(triageResult)
                        return null
                    }
                    // Files are attached only when the upload step returned information.
                    //add the generated pcap to the details section.
                    newIssue.extra?.detail?.files = Files(listOf(pcapFormattedFileName.formatForUpload()))
                    newIssue.pcapPerformed = true
                }


            } else {
                // A capture that failed to start only leaves its file behind, which is deleted.
                pcapReader.deletePcapFile(pcapFormattedFileName.formatForFile())
            }
        }
        // Stored so the next triage of the same service and code finds it and reconfirms it.
        issueStore.put(newIssue)

        return newIssue

    }

    //Initialize the pcap
    private fun initializePacketCapturing(pcapFormattedFileName: String) {
        PacketCaptureManager.getInstance(context).init(pcapFormattedFileName)
    }

    /**
     * Reruns the failing test while the capture started in runTriage is running, then stops the
     * capture. A passing rerun yields the TRIAGE_NO_ISSUE message. A failing one returns whatever
     * the upload step reports.
     */
    private fun performPcapProcess(test: Test<*>, pcapFileName: String, common: BaseModel.Common, newIssue: Issue): PcapProcessResponse {

        Timber.tag("PCAP_ISSUE").d("Re-performing test for issue ${newIssue.code}...")

        val result = test.execute(common)

        // Stopped only after the rerun, so the file holds the traffic of that rerun.
        pcapReader.stopPacketCapture(pcapFileName)

        if (result?.isSucceeded == true) {
            Timber.tag("PCAP_ISSUE").d("No issue found for service ${newIssue.service}. Deleting PCAP file")

            // A passing rerun leaves nothing to upload, so the file is deleted.
            pcapReader.deletePcapFile(pcapFileName)
            return PcapProcessResponse(true, EventCode.TRIAGE_NO_ISSUE.message)
        } else {

            val pcapIssue = PcapIssue(newIssue, pcapFileName)

            // The capture is uploaded under the issue's uid, which ties the file to the issue that
            // runTriage then stores.
            return pcapUploader.preparePcapAndUpload(pcapIssue.issue.issueUid, pcapIssue.fileName)
        }

    }

    /**
     * FULL captures on every triage and LIGHT captures once per stored issue. OFF and any unknown
     * mode never capture. Modes match without regard to case.
     */
    private fun startPCAP(issue: Optional<Issue>): Boolean = when {
        prefsManager.pcapMode.equals(PCAP_FULL, ignoreCase = true) -> true
        prefsManager.pcapMode.equals(PCAP_LIGHT, ignoreCase = true) -> {
            if (issue.isPresent) {
                // A stored issue must have pcapPerformed set; a null value throws.
                if (issue.get().pcapPerformed!!)
                    false
                else
                    true
            } else
                true
        }
        prefsManager.pcapMode.equals(PCAP_OFF, ignoreCase = true) -> false
        else -> false
    }


    /**
     * Turns roaming and voice analysis results with isSucceeded == false into resolved issues; a
     * null isSucceeded is skipped. The start and end are both the result's timestamp. These issues
     * are neither captured nor put in the issue store.
     */
    private fun getAnalysisIssues(common: Common, testResults: List<TestResult<*>>): List<Issue> {
        return testResults.stream()
                .filter {
                    (it is TestResult.VoiceAnalysis || it is TestResult.RoamingAnalysis) && it.isSucceeded == false
                }
                .map {
                    val test = it.test!!
                    //Generate the issue based on the report's error.
                    val issueCode = triageLite.findIssueCode(test, it.error!!)
                    // The issue code may be null here. The root cause from triage must still carry
                    // a code, because the issue below is built from it.
                    val triageResult = triageLite.performTriage(common, issueCode, issueCode?.description, test, it.error)
                    val extra = IssueExtra(triageResult, null)
                    val issue = Issue.newResolved(
                            common,
                            triageResult.rootCause!!.issueCode!!,
                            it.timestamp,
                            it.timestamp,
                            it.test?.service,
                            extra
                    )
                    issue.timestamp = it.timestamp
                    issue
                }
                .toList()

    }
}
