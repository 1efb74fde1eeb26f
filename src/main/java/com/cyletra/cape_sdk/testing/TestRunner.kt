/*
 * Runs the device's default tests and any configured tests, saves each result through TestStore,
 * and turns configured results into resolved or newly confirmed issues. run starts from the stored
 * results that TestStore returns and adds this run's results to them. It then passes the
 * configured results to resolveIssues, which removes matching issues from the shared issueStore,
 * and to triageIssues, which sends failed networking results through runTriage and stores the
 * confirmed issue there. All test results and both issue lists come back in one read-only
 * RunResult.
 */
package com.cyletra.cape_sdk.testing

import android.content.Context

import com.cyletra.cape_sdk.PcapUploader
import com.cyletra.cape_sdk.R
import com.cyletra.cape_sdk.SystemHelper
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.clients.DeviceGatewayService
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.BaseModel.Common
import com.cyletra.cape_sdk.models.Issue
import com.cyletra.cape_sdk.models.TestConfig
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.models.extras.IssueExtra
import com.cyletra.cape_sdk.repositories.ApiRepository
import com.cyletra.cape_sdk.testing.tests.ApScan
import com.cyletra.cape_sdk.testing.tests.ArpingGateway
import com.cyletra.cape_sdk.testing.tests.BatteryStats
import com.cyletra.cape_sdk.testing.tests.ConfiguredTest
import com.cyletra.cape_sdk.testing.tests.DeviceGatewayConnectivity
import com.cyletra.cape_sdk.testing.tests.Ping
import com.cyletra.cape_sdk.testing.tests.PrimaryDns
import com.cyletra.cape_sdk.testing.tests.SecondaryDns
import com.cyletra.cape_sdk.testing.tests.Test
import com.cyletra.cape_sdk.testing.tests.WifiStats
import com.cyletra.cape_sdk.testing.triage.IssueStore
import com.cyletra.cape_sdk.testing.triage.TriageLite
import com.cyletra.cape_sdk.wfw.PacketCaptureReader
import com.cyletra.uxi.android.RTTLocationProvider

import java.util.Collections

import timber.log.Timber

/**
 * The init block applies !! to wifiHelper, systemHelper, deviceUid and deviceAccessToken, so
 * passing null for any of them throws NullPointerException during construction.
 */
abstract class TestRunner(
    val context: Context,
    val prefsManager: PreferencesManager,
    wifiHelper: WifiHelper?,
    systemHelper: SystemHelper?,
    deviceUid: String?,
    deviceAccessToken: String?,
    apiRepository: ApiRepository,
    rttLocationProvider: RTTLocationProvider,
    settings: BaseModel.Settings,
    service: DeviceGatewayService
) {
    companion object {
        const val TAG = "TestRunner"
        const val PCAP_OFF = "off"
        const val PCAP_LIGHT = "light"
        const val PCAP_FULL = "full"
        const val PACKET_CAPTURE_KEY = "zebra"
        private const val TCP = "tcp"
        private const val UDP = "udp"
        /**
         * Configured tests with this type are filtered out in run before runConfigured sees them.
         */
        const val VOICE_ANALYSIS = "voice_analysis"
        const val ROAMING_EVENT_NAME = "roaming_event"
    }

    /**
     * Holds open issues for the lifetime of this runner: runTriage reads and puts, and
     * resolveIssues removes.
     */
    val issueStore = IssueStore()
    val defaultTests: MutableList<Test<*>>
    val triageLite = TriageLite(context, rttLocationProvider)

    val pcapReader = PacketCaptureReader(context, PACKET_CAPTURE_KEY)
    val pcapUploader = PcapUploader(pcapReader, service, settings)

    /**
     * The order of additions here is the order in which runDefaults executes the tests.
     */
    init {
        val tests: MutableList<Test<*>> = ArrayList()
        tests.add(ApScan(wifiHelper!!))
        tests.add(WifiStats(wifiHelper))
        tests.add(PrimaryDns(wifiHelper, context))
        tests.add(SecondaryDns(wifiHelper, context))
        tests.add(BatteryStats(systemHelper!!))
        tests.add(ArpingGateway(wifiHelper))
        val baseUrl = context.getString(R.string.BASE_URL)
        tests.add(
            DeviceGatewayConnectivity(
                baseUrl,
                deviceUid!!,
                deviceAccessToken!!,
                apiRepository
            )
        )
        defaultTests = tests
    }

    /**
     * For example, with 2 stored default results and 7 default tests that all return a result,
     * testResults holds 9 entries before any configured results are appended.
     */
    open fun run(common: Common, testConfigs: List<TestConfig>): TestRunner.RunResult {
        val testResults = ArrayList(TestStore.retrieveDefaultTestsToUpload())
        testResults.addAll(runDefaults(common))
        Timber.tag(TAG).d("Generated %s results for default tests", testResults.size)

        // Run the configured tests and remember the results
        val configuredTestResults = ArrayList(TestStore.retrieveConfiguredTestsToUpload())
        val results = runConfigured(common, testConfigs.filter {
            it.type != VOICE_ANALYSIS
        })
        // runConfigured returns null when no config maps to a known test, so the stored configured
        // results are then used alone.
        if (!results.isNullOrEmpty()) {
            configuredTestResults.addAll(results)
        }
        // configuredTestResults also contains the stored results retrieved above, so resolution
        // and triage run over those earlier results as well as this run's.
        Timber.tag(TAG).d("Generated %d results for configured tests", configuredTestResults.size)

        // Check if any of the configured tests resolved any issues
        val resolvedIssues =
            resolveIssues(
                common, configuredTestResults
            )
        // Resolution happens before triage, so an issue that runTriage puts back into issueStore
        // is not removed again in the same call.
        Timber.tag(TAG).d("Generated %d resolved issues", resolvedIssues.size)

        // Check if any of the configured tests found other issues
        val triageIssues =
            triageIssues(
                common, configuredTestResults
            )
        Timber.tag(TAG).d("Generated %d triaged issues", triageIssues.size)

        // Combine the default tests with the configured tests
        testResults.addAll(configuredTestResults.map { it.result })
        // In the returned issue list, resolved issues come first and triaged issues follow.
        val resolvedAndTriageIssues = ArrayList(resolvedIssues)
        resolvedAndTriageIssues.addAll(triageIssues)
        Timber.tag(TAG).d(
            "Generated %s test results and %s issues",
            testResults.size,
            resolvedAndTriageIssues.size
        )
        return RunResult(testResults, resolvedAndTriageIssues)
    }

    /**
     * Runs `this.defaultTests` and returns the results.
     */
    open fun runDefaults(common: Common): List<TestResult<*>> {
        val results: MutableList<TestResult<*>> = ArrayList()
        for (test in defaultTests) {
            // A null result is neither saved nor returned. Each non-null result is saved as a
            // default test before it is added.
            val result = test.execute(common)
            result?.let { TestStore.saveTestToDb(it) }
            if (result != null) {
                results.add(result)
            }
        }
        return results
    }

    /**
     * Runs a list of test configs and returns the results.
     *
     * @param common Common metadata
     * @param testConfigs List of test configs
     * @return List of test results, or null if no known test could be created
     */
    fun runConfigured(
        common: Common,
        testConfigs: List<TestConfig>
    ): List<ConfiguredTestResult>? {
        // Build a list from configured tests (discarding unknown test types)
        val tests: List<ConfiguredTest<*, *>>? = testConfigs
            .filter { this.getTest(it) != null }
            .takeIf { it.isNotEmpty() }
            ?.map {
                // getTest builds a new instance on each call, so the instances created during the
                // filter are discarded and the ones executed are created here. takeIf turns an
                // empty filtered list into null.
                this.getTest(it) as ConfiguredTest<*, *>
            }
        Timber.tag(TAG).d("Created %d tests from %d test configs", tests?.size, testConfigs.size)

        return tests?.map {
            // Unlike runDefaults, a null result is not skipped here: the !! throws and ends the
            // whole map.
            val result = it.execute(common)
            val res = ConfiguredTestResult(it,result!!)
            // Saves the test together with its result.
            TestStore.saveTestToDb(res)
            res
        }
    }

    /**
     * Resolve a list of tests against the local store of open issue.
     *
     * @param common Common metadata
     * @param configuredResults List of tests
     * @return List of resolved issues
     */
    fun resolveIssues(
        common: Common,
        configuredResults: List<ConfiguredTestResult>
    ): List<Issue> {
        // Only results with isSucceeded exactly true count, and ICMP pings never do. For each
        // remaining result, the issues that issueStore.removeAll returns for its service and
        // successResolves are marked resolved with common.
        return configuredResults
            .filter {
                val test = it.test
                val result = it.result
                // Exclude tests w/o success status
                test.type != Ping.CONFIG_TYPE_ICMP_PING
                        && null != result.isSucceeded
                        && it.result.isSucceeded == true
            }
            .flatMap {
                issueStore.removeAll(
                    it.test.service, it.test.successResolves
                )
            }
            .map { issue: Issue -> issue.resolve(common) }
    }

    /**
     * Triages the failed networking tests.
     *
     * @param common Common metadata
     * @param configuredResults List of tests
     * @return List of triaged issues
     */
    fun triageIssues(
        common: Common,
        configuredResults: List<ConfiguredTestResult>
    ): List<Issue> {
        return configuredResults
            .filter {
                // HTTP GET, TCP ping and Telnet results qualify, while ICMP pings and every other
                // result type are left out.
                val isProbablyNetworking = (it.result is TestResult.HttpGet)
                        || (it.result is TestResult.Ping
                        && it.test.type == Ping.CONFIG_TYPE_TCP_PING)
                        || (it.result is TestResult.Telnet)
                // A null isSucceeded is treated as neither success nor failure, so such results
                // are never triaged.
                val gotFailure =
                    (null != it.result.isSucceeded && false == it.result.isSucceeded)
                isProbablyNetworking && gotFailure
            }
            .map {
                // runTriage is open, so an override may return null; filterNotNull drops those.
                runTriage(
                    common,
                    it.test,
                    it.result
                )
            }
            .filterNotNull()
    }

    /**
     * Only UnsupportedOperationException is turned into null. Any other exception from fromConfig
     * propagates to the caller.
     */
    fun getTest(config: TestConfig): Test<*>? {
        return try {
            ConfiguredTest.fromConfig(config)
        } catch (e: UnsupportedOperationException) {
            Timber.tag(TAG).w("Skipping unimplemented test type: %s", config.type)
            null
        }
    }


    open fun runTriage(
        common: Common,
        test: ConfiguredTest<*, *>,
        result: TestResult<*>
    ): Issue? {
        // Requires a non-null error on the result and a non-null code from findIssueCode, since
        // both are forced with !!.
        var issueCode = triageLite.findIssueCode(test, result.error!!)
        // The open issue is looked up with the finder's code, before performTriage may replace
        // that code below.
        val openIssue = issueStore.get(test.service, issueCode!!)
        val analysisReport = triageLite.performTriage(
            common, issueCode, issueCode.description, test, result.error
        )

        // TriageLite implementation may have a different issue code from the finder
        if (analysisReport.rootCause != null && analysisReport.rootCause!!.issueCode != null) {
            // If the finder returned code A and the report's root cause names code B, the new
            // issue is created with B, while openIssue is still the issue stored under A.
            issueCode = analysisReport.rootCause!!.issueCode!!
        }
        val triageReport = IssueExtra(analysisReport, test.service!!)
        // make this open and track it
        var issue = Issue.newConfirmed(
            common,
            issueCode,
            test.service!!, triageReport
        )

        // When an open issue exists, the newly built issue is discarded and the open one is
        // reconfirmed instead. If the open issue carries configMetadata, it is first copied into
        // common, which changes the same Common object that later triage calls in this run
        // receive.
        if (openIssue.isPresent) {
            if (openIssue.get().configMetadata.isNullOrEmpty()) {
                issue = openIssue.get().reconfirm(common, triageReport)
            } else {
                common.configMetadata = openIssue.get().configMetadata
                issue = openIssue.get().reconfirm(common, triageReport)
            }
        }
        // Keeps the issue in issueStore, where resolveIssues looks for issues to remove.
        issueStore.put(issue)
        return issue
    }

    class RunResult(
        testResults: List<TestResult<*>>,
        issues: List<Issue>
    ) {
        /**
         * These are read-only views over the lists passed in, so callers cannot add to or remove
         * from them.
         */
        val testResults: List<TestResult<*>> = Collections.unmodifiableList(testResults)
        val issues: List<Issue> = Collections.unmodifiableList(issues)
    }

    /**
     * Pairs a test with its result so later steps can read the test's type, service and
     * successResolves.
     */
    class ConfiguredTestResult(
        var test: ConfiguredTest<*, *>,
        var result: TestResult<*>
    )
}
