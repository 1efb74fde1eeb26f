/*
 * Turns a failed network test into a TriageResult of displayable CheckResult items, and maps each
 * test and error pair to an IssueCode. performTriage picks a per-test procedure (a Wi-Fi
 * association check for HttpGet, root-cause marking for RoamingAnalysis) or reuses the test's own
 * raws. It collects RawCheck items until one is marked as the root cause, and adds a fallback
 * root-cause check if none was. createIssueCheckResults then turns every RawCheck into a
 * CheckResult carrying the supplied issue code, and appends an RTT-based location check when the
 * device supports it. findIssueCode works on its own: it chooses one of the fixed error maps built
 * in init by test kind, internal or external flag and ping type, then looks up the error's exact
 * class.
 */
package com.cyletra.cape_sdk.testing.triage

import android.content.Context
import android.os.Build

import com.cyletra.cape_sdk.RttBssidProvider
import com.cyletra.cape_sdk.event.EventBuilder
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.Context as TestContext
import com.cyletra.cape_sdk.models.EventCode
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.RawCheck
import com.cyletra.cape_sdk.testing.tests.ConfiguredTest
import com.cyletra.cape_sdk.testing.tests.HttpGet
import com.cyletra.cape_sdk.testing.tests.HttpsGet
import com.cyletra.cape_sdk.testing.tests.Ping
import com.cyletra.cape_sdk.testing.tests.RoamingAnalysis
import com.cyletra.cape_sdk.testing.tests.Telnet
import com.cyletra.cape_sdk.testing.tests.Test
import com.cyletra.cape_sdk.testing.tests.VoiceAnalysis
import com.cyletra.cape_sdk.utils.DateUtils
import com.cyletra.cape_sdk.utils.extensions.isZebraDevice
import com.cyletra.cape_sdk.utils.network.NetworkHelper
import com.cyletra.uxi.android.RTTLocationProvider

import java.util.Collections

import kotlinx.coroutines.runBlocking

import org.threeten.bp.Instant

/**
 * Holds the Android Context used for device and Wi-Fi queries, and the RTT provider used only by
 * createLocationCheck. No shown code changes the lookup maps after init.
 */
class TriageLite(
    val context: Context,
    private val rttLocationProvider: RTTLocationProvider
) {

    // Location check labels
    private val locationMessage = "Device location identified"
    /**
     * Type label and message of the informational location check that createLocationCheck appends
     * after the issue checks.
     */
    private val locationType = "Device location"

    // HTTP error code maps
    private var HTTP_INTERNAL_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>
    /**
     * Every map is keyed by the exact runtime class of a FarshotError, so findIssueCode matches a
     * subclass only when that subclass has its own entry. Several error classes share one
     * IssueCode.
     */
    private var HTTP_EXTERNAL_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>
    private var HTTPS_INTERNAL_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>
    private var HTTPS_EXTERNAL_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>

    // PING error code maps
    private var TCP_PING_EXTERNAL_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>
    /**
     * Ping maps are split by protocol as well as by internal or external. getLookupMap picks ICMP
     * when the test's type is "ping" and TCP for any other type.
     */
    private var TCP_PING_INTERNAL_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>
    private var ICMP_PING_EXTERNAL_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>
    private var ICMP_PING_INTERNAL_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>

    // Telnet error code maps
    private var TELNET_EXTERNAL_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>
    private var TELNET_INTERNAL_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>

    // Roaming error code maps
    private var ROAM_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>

    // Voice error code map
    private var VOICE_ERROR_CODE_MAP: Map<Class<out FarshotError>, IssueCode>

    /**
     * Each map is filled in a local HashMap and then wrapped with Collections.unmodifiableMap, so
     * nothing can add or remove entries through these fields.
     */
    init {
        // HTTP Internal Test
        val httpInternal = HashMap<Class<out FarshotError>, IssueCode>()
        // Generic, BadResponse, NoResponse and ServiceNotKnown all collapse to the internal
        // generic code in this table. NotFound, HTTPError and UnexpectedStatusCode share the
        // status-code issue.
        httpInternal.put(FarshotError.Http.Generic::class.java, IssueCode.INTERNAL_HTTP_GENERIC_ERROR)
        httpInternal.put(FarshotError.Http.BadResponse::class.java, IssueCode.INTERNAL_HTTP_GENERIC_ERROR)
        httpInternal.put(FarshotError.Http.NoResponse::class.java, IssueCode.INTERNAL_HTTP_GENERIC_ERROR)
        httpInternal.put(FarshotError.Http.NotFound::class.java, IssueCode.INTERNAL_HTTP_STATUS_CODE_ERROR)
        httpInternal.put(FarshotError.Http.ConnectionError::class.java, IssueCode.INTERNAL_HTTP_CONNECTION_ERROR)
        httpInternal.put(FarshotError.Http.TooManyRedirects::class.java, IssueCode.INTERNAL_HTTP_TOO_MANY_REDIRECTS)
        httpInternal.put(FarshotError.Http.HTTPError::class.java, IssueCode.INTERNAL_HTTP_STATUS_CODE_ERROR)
        httpInternal.put(FarshotError.Http.Timeout::class.java, IssueCode.INTERNAL_HTTP_TIMEOUT)
        httpInternal.put(FarshotError.Http.ServiceNotKnown::class.java, IssueCode.INTERNAL_HTTP_GENERIC_ERROR)
        httpInternal.put(FarshotError.Http.SSLError::class.java, IssueCode.INTERNAL_HTTP_REDIRECT_SSL_ERROR)
        httpInternal.put(FarshotError.Http.UnexpectedStatusCode::class.java, IssueCode.INTERNAL_HTTP_STATUS_CODE_ERROR)
        // DNS failures are keyed on a Dns error class, so a lookup failure during an HTTP test
        // resolves to the shared internal DNS issue rather than to an HTTP code.
        httpInternal.put(FarshotError.Dns.DNSLookupFailed::class.java, IssueCode.INTERNAL_SERVICE_DNS_FAILURE)
        HTTP_INTERNAL_ERROR_CODE_MAP = Collections.unmodifiableMap(httpInternal)

        // HTTP External Test
        val httpExternal = HashMap<Class<out FarshotError>, IssueCode>()
        httpExternal.put(FarshotError.Http.Generic::class.java, IssueCode.EXTERNAL_HTTP_GENERIC_ERROR)
        httpExternal.put(FarshotError.Http.BadResponse::class.java, IssueCode.EXTERNAL_HTTP_GENERIC_ERROR)
        httpExternal.put(FarshotError.Http.NoResponse::class.java, IssueCode.EXTERNAL_HTTP_GENERIC_ERROR)
        httpExternal.put(FarshotError.Http.NotFound::class.java, IssueCode.EXTERNAL_HTTP_STATUS_CODE_ERROR)
        httpExternal.put(FarshotError.Http.ConnectionError::class.java, IssueCode.EXTERNAL_HTTP_CONNECTION_ERROR)
        httpExternal.put(FarshotError.Http.TooManyRedirects::class.java, IssueCode.EXTERNAL_HTTP_TOO_MANY_REDIRECTS)
        httpExternal.put(FarshotError.Http.HTTPError::class.java, IssueCode.EXTERNAL_HTTP_STATUS_CODE_ERROR)
        httpExternal.put(FarshotError.Http.Timeout::class.java, IssueCode.EXTERNAL_HTTP_TIMEOUT)
        // Unlike the internal HTTP table, ServiceNotKnown has its own external code here.
        httpExternal.put(FarshotError.Http.ServiceNotKnown::class.java, IssueCode.EXTERNAL_HTTP_SERVICE_NOT_KNOWN)
        httpExternal.put(FarshotError.Http.SSLError::class.java, IssueCode.EXTERNAL_HTTP_REDIRECT_SSL_ERROR)
        httpExternal.put(FarshotError.Http.UnexpectedStatusCode::class.java, IssueCode.EXTERNAL_HTTP_STATUS_CODE_ERROR)
        httpExternal.put(FarshotError.Dns.DNSLookupFailed::class.java, IssueCode.EXTERNAL_SERVICE_DNS_FAILURE)
        HTTP_EXTERNAL_ERROR_CODE_MAP = Collections.unmodifiableMap(httpExternal)

        // HTTPS Internal Test
        val httpsInternal = HashMap<Class<out FarshotError>, IssueCode>()
        httpsInternal.put(FarshotError.Http.Generic::class.java, IssueCode.INTERNAL_HTTPS_GENERIC_ERROR)
        httpsInternal.put(FarshotError.Http.BadResponse::class.java, IssueCode.INTERNAL_HTTPS_GENERIC_ERROR)
        httpsInternal.put(FarshotError.Http.NoResponse::class.java, IssueCode.INTERNAL_HTTPS_GENERIC_ERROR)
        httpsInternal.put(FarshotError.Http.NotFound::class.java, IssueCode.INTERNAL_HTTPS_STATUS_CODE_ERROR)
        httpsInternal.put(FarshotError.Http.ConnectionError::class.java, IssueCode.INTERNAL_HTTPS_CONNECTION_ERROR)
        httpsInternal.put(FarshotError.Http.TooManyRedirects::class.java, IssueCode.INTERNAL_HTTPS_TOO_MANY_REDIRECTS)
        httpsInternal.put(FarshotError.Http.HTTPError::class.java, IssueCode.INTERNAL_HTTPS_STATUS_CODE_ERROR)
        httpsInternal.put(FarshotError.Http.Timeout::class.java, IssueCode.INTERNAL_HTTPS_TIMEOUT)
        httpsInternal.put(FarshotError.Http.ServiceNotKnown::class.java, IssueCode.INTERNAL_HTTPS_SERVICE_NOT_KNOWN)
        // The HTTPS tables map SSLError to the plain SSL codes, whereas both HTTP tables use the
        // redirect SSL codes.
        httpsInternal.put(FarshotError.Http.SSLError::class.java, IssueCode.INTERNAL_SSL_ERROR)
        httpsInternal.put(FarshotError.Http.UnexpectedStatusCode::class.java, IssueCode.INTERNAL_HTTPS_STATUS_CODE_ERROR)
        httpsInternal.put(FarshotError.Dns.DNSLookupFailed::class.java, IssueCode.INTERNAL_SERVICE_DNS_FAILURE)
        HTTPS_INTERNAL_ERROR_CODE_MAP = Collections.unmodifiableMap(httpsInternal)

        // HTTPS External Test
        val httpsExternal = HashMap<Class<out FarshotError>, IssueCode>()
        httpsExternal.put(FarshotError.Http.Generic::class.java, IssueCode.EXTERNAL_HTTPS_GENERIC_ERROR)
        httpsExternal.put(FarshotError.Http.BadResponse::class.java, IssueCode.EXTERNAL_HTTPS_GENERIC_ERROR)
        httpsExternal.put(FarshotError.Http.NoResponse::class.java, IssueCode.EXTERNAL_HTTPS_GENERIC_ERROR)
        httpsExternal.put(FarshotError.Http.NotFound::class.java, IssueCode.EXTERNAL_HTTPS_STATUS_CODE_ERROR)
        httpsExternal.put(FarshotError.Http.ConnectionError::class.java, IssueCode.EXTERNAL_HTTPS_CONNECTION_ERROR)
        httpsExternal.put(FarshotError.Http.TooManyRedirects::class.java, IssueCode.EXTERNAL_HTTPS_TOO_MANY_REDIRECTS)
        httpsExternal.put(FarshotError.Http.HTTPError::class.java, IssueCode.EXTERNAL_HTTPS_STATUS_CODE_ERROR)
        httpsExternal.put(FarshotError.Http.Timeout::class.java, IssueCode.EXTERNAL_HTTPS_TIMEOUT)
        httpsExternal.put(FarshotError.Http.ServiceNotKnown::class.java, IssueCode.EXTERNAL_HTTPS_SERVICE_NOT_KNOWN)
        httpsExternal.put(FarshotError.Http.SSLError::class.java, IssueCode.EXTERNAL_SSL_ERROR)
        httpsExternal.put(FarshotError.Http.UnexpectedStatusCode::class.java, IssueCode.EXTERNAL_HTTPS_STATUS_CODE_ERROR)
        httpsExternal.put(FarshotError.Dns.DNSLookupFailed::class.java, IssueCode.EXTERNAL_SERVICE_DNS_FAILURE)

        HTTPS_EXTERNAL_ERROR_CODE_MAP = Collections.unmodifiableMap(httpsExternal)

        // TCP Ping External
        val tcpPingExternal = HashMap<Class<out FarshotError>, IssueCode>()
        // Every ping-specific error falls into one failure code; only a DNS lookup failure is
        // reported separately.
        tcpPingExternal.put(FarshotError.Ping.Generic::class.java, IssueCode.EXTERNAL_SERVICE_TCP_PING_FAILED)
        tcpPingExternal.put(FarshotError.Ping.NoTCPDest::class.java, IssueCode.EXTERNAL_SERVICE_TCP_PING_FAILED)
        tcpPingExternal.put(FarshotError.Ping.NoTCPPort::class.java, IssueCode.EXTERNAL_SERVICE_TCP_PING_FAILED)
        tcpPingExternal.put(FarshotError.Ping.NoPacketsReceived::class.java, IssueCode.EXTERNAL_SERVICE_TCP_PING_FAILED)
        tcpPingExternal.put(FarshotError.Dns.DNSLookupFailed::class.java, IssueCode.EXTERNAL_SERVICE_DNS_FAILURE)
        TCP_PING_EXTERNAL_ERROR_CODE_MAP = Collections.unmodifiableMap(tcpPingExternal)

        // TCP Ping Internal
        val tcpPingInternal = HashMap<Class<out FarshotError>, IssueCode>()
        tcpPingInternal.put(FarshotError.Ping.Generic::class.java, IssueCode.INTERNAL_SERVICE_TCP_PING_FAILED)
        tcpPingInternal.put(FarshotError.Ping.NoTCPDest::class.java, IssueCode.INTERNAL_SERVICE_TCP_PING_FAILED)
        tcpPingInternal.put(FarshotError.Ping.NoTCPPort::class.java, IssueCode.INTERNAL_SERVICE_TCP_PING_FAILED)
        tcpPingInternal.put(FarshotError.Ping.NoPacketsReceived::class.java, IssueCode.INTERNAL_SERVICE_TCP_PING_FAILED)
        tcpPingInternal.put(FarshotError.Dns.DNSLookupFailed::class.java, IssueCode.INTERNAL_SERVICE_DNS_FAILURE)
        TCP_PING_INTERNAL_ERROR_CODE_MAP = Collections.unmodifiableMap(tcpPingInternal)

        // ICMP Ping External
        val icmpPingExternal = HashMap<Class<out FarshotError>, IssueCode>()
        // The ICMP tables have no NoTCPDest or NoTCPPort entries, so those errors give a null
        // issue code for an ICMP ping.
        icmpPingExternal.put(FarshotError.Ping.Generic::class.java, IssueCode.EXTERNAL_SERVICE_ICMP_PING_FAILED)
        icmpPingExternal.put(FarshotError.Ping.NoICMPDest::class.java, IssueCode.EXTERNAL_SERVICE_ICMP_PING_FAILED)
        icmpPingExternal.put(FarshotError.Ping.NoPacketsReceived::class.java, IssueCode.EXTERNAL_SERVICE_ICMP_PING_FAILED)
        icmpPingExternal.put(FarshotError.Dns.DNSLookupFailed::class.java, IssueCode.EXTERNAL_SERVICE_DNS_FAILURE)
        ICMP_PING_EXTERNAL_ERROR_CODE_MAP = Collections.unmodifiableMap(icmpPingExternal)

        // ICMP Ping Internal
        val icmpPingInternal = HashMap<Class<out FarshotError>, IssueCode>()
        icmpPingInternal.put(FarshotError.Ping.Generic::class.java, IssueCode.INTERNAL_SERVICE_ICMP_PING_FAILED)
        icmpPingInternal.put(FarshotError.Ping.NoICMPDest::class.java, IssueCode.INTERNAL_SERVICE_ICMP_PING_FAILED)
        icmpPingInternal.put(FarshotError.Ping.NoPacketsReceived::class.java, IssueCode.INTERNAL_SERVICE_ICMP_PING_FAILED)
        icmpPingInternal.put(FarshotError.Dns.DNSLookupFailed::class.java, IssueCode.INTERNAL_SERVICE_DNS_FAILURE)
        ICMP_PING_INTERNAL_ERROR_CODE_MAP = Collections.unmodifiableMap(icmpPingInternal)

        // Telnet External
        val telnetExternal = HashMap<Class<out FarshotError>, IssueCode>()
        // Generic and GenericNetworkError share the connection code, while EOF, missing prompt and
        // timeout each get their own code.
        telnetExternal.put(FarshotError.Telnet.Generic::class.java, IssueCode.EXTERNAL_TELNET_CONNECTION_ERROR)
        telnetExternal.put(FarshotError.Telnet.EOFError::class.java, IssueCode.EXTERNAL_TELNET_SOCKET_EOF_ERROR)
        telnetExternal.put(FarshotError.Telnet.GenericNetworkError::class.java, IssueCode.EXTERNAL_TELNET_CONNECTION_ERROR)
        telnetExternal.put(FarshotError.Telnet.PromptNotFound::class.java, IssueCode.EXTERNAL_TELNET_PROMPT_NOT_FOUND)
        telnetExternal.put(FarshotError.Telnet.Timeout::class.java, IssueCode.EXTERNAL_TELNET_SOCKET_TIMEOUT_ERROR)
        TELNET_EXTERNAL_ERROR_CODE_MAP = Collections.unmodifiableMap(telnetExternal)

        // Telnet Internal
        val telnetInternal = HashMap<Class<out FarshotError>, IssueCode>()
        telnetInternal.put(FarshotError.Telnet.Generic::class.java, IssueCode.INTERNAL_TELNET_CONNECTION_ERROR)
        telnetInternal.put(FarshotError.Telnet.EOFError::class.java, IssueCode.INTERNAL_TELNET_SOCKET_EOF_ERROR)
        telnetInternal.put(FarshotError.Telnet.GenericNetworkError::class.java, IssueCode.INTERNAL_TELNET_CONNECTION_ERROR)
        telnetInternal.put(FarshotError.Telnet.PromptNotFound::class.java, IssueCode.INTERNAL_TELNET_PROMPT_NOT_FOUND)
        telnetInternal.put(FarshotError.Telnet.Timeout::class.java, IssueCode.INTERNAL_TELNET_SOCKET_TIMEOUT_ERROR)
        TELNET_INTERNAL_ERROR_CODE_MAP = Collections.unmodifiableMap(telnetInternal)

        // Roam
        val roam = HashMap<Class<out FarshotError>, IssueCode>()
        // The roam and voice tables have one failed and one warning entry each and no internal or
        // external split, which matches the branch getLookupMap uses for tests that are not
        // ConfiguredTest.
        roam.put(FarshotError.RoamingAnalysis.RoamFailed::class.java, IssueCode.ZEBRA_ROAM_FAILED)
        roam.put(FarshotError.RoamingAnalysis.RoamWarning::class.java, IssueCode.ZEBRA_ROAM_WARNING)
        ROAM_ERROR_CODE_MAP = Collections.unmodifiableMap(roam)

        // Voice
        val voice = HashMap<Class<out FarshotError>, IssueCode>()
        voice.put(FarshotError.VoiceAnalysis.VoiceCallFailed::class.java, IssueCode.ZEBRA_VOICE_CALL_FAILED)
        voice.put(FarshotError.VoiceAnalysis.VoiceCallWarning::class.java, IssueCode.ZEBRA_VOICE_CALL_WARNING)
        VOICE_ERROR_CODE_MAP = Collections.unmodifiableMap(voice)
    }

    /**
     * Perform triage for the exception
     * @param common : Saved common values
     * @param issueCode : Issue code to report
     * @param message : "Raw" message
     * @param test : The test that was run
     * @param error : The exception that was being handled when triage was performed
     */
    fun performTriage(common: BaseModel.Common, issueCode: IssueCode?, message: String?, test: Test<*>, error: FarshotError?): TriageResult {

        // Raw checks are kept in the order they are produced, and this order becomes the order of
        // the returned check results, ahead of any location check.
        val triageCheckList: MutableList<RawCheck> = ArrayList()
        // This is the test model's Context (the TestContext alias), not the Android Context held
        // by the class; inside this method it shadows the class property.
        val context = common.context

        // Go perform the triage process to get the list of triage raw checks
        var rootCause = false
        // Each procedure step returns its own raw checks. After a step whose output contains a
        // root cause, the loop stops, so later steps never run. The current getTriageProcedure
        // returns at most one step.
        val performTriageProcess = getTriageProcedure(test)
        if (performTriageProcess.isNotEmpty()) {
            for (check in performTriageProcess) {
                for (rawCheck in check.invoke(test, context)) {
                    triageCheckList.add(rawCheck)
                    if (rawCheck.isRootCause) {
                        rootCause = true
                    }
                }

                // Checked only after the whole step's output has been added, so every check from
                // the step that found the root cause is kept, including checks that come after the
                // root-cause item.
                if (rootCause) break
            }
        } else {
            // Tests without a triage procedure reuse their own raw checks as they are.
            test.raws.forEach {
                triageCheckList.add(it)
                // Any raw that the test itself flagged as root cause stops the fallback check
                // below from being added.
                if (it.isRootCause) {
                    rootCause = true
                }
            }
        }
        // After this step the list is never empty and holds at least one root cause. When none was
        // found, message must be non-null, otherwise the !! throws NullPointerException. For
        // example, an HttpGet on an associated device yields one GOOD association check followed
        // by this ERROR check.
        if (!rootCause) {
            // No root cause found, so the failure itself becomes the root cause
            triageCheckList.add(RawCheck(type = getResultType(test), isRootCause = true, errorMessage = message!!, status = CheckResult.Status.ERROR))
        }
        // Once we have results, process them into Checks
        return createIssueCheckResults(context, issueCode, message, test, error, triageCheckList)

    }

    /**
     * Create the check results ready to render on the screen
     * @param context Test Context
     * @param issueCode Issue code to report
     * @param message The text to show as the result (issue description)
     * @param test The test item to use for the type
     * @param exception The fatal exception to report on
     * @param triageCheckList The list of data to form the check results from
     * @return the triage result holding the newly created @CheckResult items
     */
    private fun createIssueCheckResults(context: TestContext, issueCode: IssueCode?, message: String?, test: Test<*>, exception: FarshotError?, triageCheckList: MutableList<RawCheck>): TriageResult {

        // The interface type is read once and set on every issue check.
        val interfaceType = context.interfaceFields.type
        val triageTestResults: MutableList<CheckResult> = ArrayList()
        // performTriage never passes an empty list, so this loop always runs. That makes a
        // non-null issueCode a precondition, because the !! below throws otherwise. The same holds
        // for message whenever a raw check has no errorMessage of its own.
        for (issueCheck in triageCheckList) {
            // A per-check message wins; the caller's message is used only when the check has none.
            // A missing type or status falls back to the test's result type and ERROR.
            val errorMessage = issueCheck.errorMessage ?: message
            triageTestResults.add(CheckResult.newCheck(
                type = issueCheck.type ?: getResultType(test),
                interfaceType = interfaceType,
                code = issueCode!!,
                message = errorMessage!!,
                raw = issueCheck.raw,
                status = issueCheck.status ?: CheckResult.Status.ERROR,
                isRootCause = issueCheck.isRootCause,
                time = issueCheck.time))
        }

        // Append the device location, if available
        val locationCheck = createLocationCheck(context)
        // The location check is optional and is always added last. The exception must also be
        // non-null, or the !! in the TriageResult construction throws.
        if (locationCheck != null) {
            triageTestResults.add(locationCheck)
        }

        // Done. Return the result
        return TriageResult(context, test, exception!!, triageTestResults)
    }

    /**
     * Returns the ordered triage steps for a test type; an empty list tells performTriage to use
     * the test's own raws instead. HttpGet is checked first, so a test matching both branches
     * would get only the Wi-Fi step.
     */
    private fun getTriageProcedure(test: Test<*>): List<(Test<*>, TestContext) -> List<RawCheck>> {
        val procedure: MutableList<(Test<*>, TestContext) -> List<RawCheck>> = mutableListOf()
        if (test is HttpGet) {
            procedure.add(::performWifiAssociationCheck)
        } else if (test is RoamingAnalysis) {
            procedure.add(::setRoamingRootCause)
        }
        return procedure
    }

    /**
     * Set the last failed raw check of a roaming analysis test result to be the root cause item
     * @param test The test item that was performing roam analysis
     * @param testContext Context of the test
     * @return the newly created list of raw check items
     */
    internal fun setRoamingRootCause(test: Test<*>, testContext: TestContext): List<RawCheck> {

        // Create the list of raw checks to use for making check items from
        val triageCheckList: MutableList<RawCheck> = ArrayList()

        // Find the first raw check that failed in the reverse order of processing
        var firstFailedCheckFound = false
        // Walks from the last raw to the first, so the first ERROR it meets is the latest failure.
        // For example, statuses [GOOD, ERROR, GOOD, ERROR] mark only the fourth item. raws is
        // asserted non-null and null entries are dropped. The flag is set on the RawCheck objects
        // themselves, so the test's own list sees the change too.
        for (roamCheck in test.raws!!.filterNotNull().reversed()) {
            // If no raw has ERROR status, nothing is marked, and performTriage then adds its own
            // fallback root cause.
            if (roamCheck.status == CheckResult.Status.ERROR && !firstFailedCheckFound) {
                roamCheck.isRootCause = true
                firstFailedCheckFound = true
            }
            triageCheckList.add(roamCheck)
        }

        // Swap it back to original order and return the list
        return triageCheckList.reversed()
    }

    /**
     * Produces a single Wi-Fi association raw check. No local named context exists here, so
     * NetworkHelper is queried with the Android Context held by the class.
     */
    internal fun performWifiAssociationCheck(test: Test<*>, testContext: TestContext): List<RawCheck> {

        // Create the list of raw checks to make the response items from
        val triageCheckList: MutableList<RawCheck> = ArrayList()

        // Check if Wi-Fi is associated
        val associated = NetworkHelper.wifiAvailable(context)
        // Add raw check for this result
        val check = RawCheck(type = "Wi-Fi association", isRootCause = false, errorMessage = "Wi-Fi is associated", status = CheckResult.Status.GOOD, time = Instant.now())

        // If not, set the failure on this Wi-Fi association check as the root cause
        if (!associated) {
            // Switching the check to an ERROR root cause makes performTriage stop and skip its
            // fallback, so an unassociated device reports this check as the root cause. When the
            // device is associated, the GOOD check is kept and the fallback ERROR check follows
            // it.
            check.isRootCause = true
            check.errorMessage = "Wi-Fi is not associated"
            check.status = CheckResult.Status.ERROR
        }
        triageCheckList.add(check)

        // Done, return the list of raw checks we found
        return triageCheckList
    }


    /**
     * Returns a location check if the device is a Zebra device with RTT location support and a location is available.
     */
    private fun createLocationCheck(context: TestContext): CheckResult? {
        // Uses this.context explicitly because the parameter named context is the test model's
        // Context, while isZebraDevice needs the Android Context.
        if (!this.context.isZebraDevice()) return null
        // Below Android 10 (API 29) no location is attempted and no event is emitted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null

        // Missing RTT support is reported as an event and the location check is left out.
        if (!rttLocationProvider.hasRTTLocationSupport()) {
            EventBuilder.buildLocationEvent(EventCode.NO_RTT_LOCATION_SUPPORTED_EX)
            return null
        }

        // The time is taken before the wait, so the check is stamped with the moment the request
        // began rather than when the location arrived.
        val instant = Instant.now()
        // runBlocking holds the calling thread until awaitLocation completes, so performTriage
        // does not return until then on these devices.
        val location = runBlocking { rttLocationProvider.awaitLocation() }
        // Both coordinates must be present. Longitude goes to floormapX and latitude to floormapY,
        // and the RTT BSSID is read at the moment the raw is built.
        return if (location?.lat != null && location.lng != null) {

            // currentAccessPoint is the connected AP from the test context and rttAccessPoint the RTT
            // BSSID. fromAccessPoint and toAccessPoint are always empty.
            val locationRaw = LocationRaw(
                timestamp = DateUtils.currentTimeFormatted(),
                floormapX = location.lng,
                floormapY = location.lat,
                currentAccessPoint = AccessPoint(context.wifiFields.apMac),
                fromAccessPoint = AccessPoint(null),
                toAccessPoint = AccessPoint(null),
                rttAccessPoint = AccessPoint(RttBssidProvider.rttBssid()),
            )

            // The location item carries locationRaw and INFO status, unlike the issue checks,
            // which default to ERROR and always carry an issue code.
            CheckResult.newCheck(locationType, context.interfaceFields.type, null, locationMessage, null, CheckResult.Status.INFO, null, locationRaw, time = instant)
        } else {
            // When no coordinates arrive, the event tells apart location services being on or off;
            // in either case no check is added.
            if (rttLocationProvider.isLocationEnabled()) {
                EventBuilder.buildLocationEvent(EventCode.LOCATION_ENABLED_EX)
            } else {
                EventBuilder.buildLocationEvent(EventCode.LOCATION_NOT_ENABLED_EX)
            }
            null
        }
    }

    /***
     * Find the error code
     * @param test Test that was being ran
     * @return The issue code to use
     */
    fun findIssueCode(test: Test<*>, error: FarshotError): IssueCode? {
        // getLookupMap throws UnsupportedOperationException for unsupported test kinds and can
        // return null, which the !! turns into a NullPointerException. The lookup uses the error's
        // exact runtime class, so an error type missing from the chosen map yields null, for
        // example a Telnet Timeout passed with a Ping test.
        val lookupTable = getLookupMap(test)
        return lookupTable!!.get(error::class.java)
    }

    private fun getLookupMap(test: Test<*>): Map<Class<out FarshotError>, IssueCode>? {
        // Do a lookup to see what the issue code would be for the test/exception combo
        // Only HTTP(S), PING, TELNET, ROAM and VOICE tests are supported
        val isHTTP = test is HttpGet
        // This block only validates. HttpGet passes straight through; Ping, Telnet,
        // RoamingAnalysis and VoiceAnalysis pass the inner check; any other test throws before a
        // table is chosen.
        if (isHTTP) {
        } else {
            if ((test is Ping) || (test is Telnet) || (test is RoamingAnalysis) || (test is VoiceAnalysis))  {
                // No problem, these can be compared to the lookup tables below
            } else {
                throw UnsupportedOperationException("Can only work with HTTP, PING, TELNET, ROAM or VOICE tests for now, not: $test")
            }
        }

        // Per test below
        var lookupTable: Map<Class<out FarshotError>, IssueCode>? = null

        // Configured tests are split first by isInternal and then by kind. HttpsGet is tested
        // before the HttpGet flag, so an HTTPS test gets an HTTPS table.
        if (test is ConfiguredTest<*, *>) {
            if ((test as ConfiguredTest<*, *>).isInternal) {
                if (test is HttpsGet) {
                    lookupTable = HTTPS_INTERNAL_ERROR_CODE_MAP
                } else if (isHTTP) {
                    lookupTable = HTTP_INTERNAL_ERROR_CODE_MAP
                } else if (test is Ping) {
                    // Only a type of exactly "ping" selects the ICMP table; any other type string
                    // selects the TCP table.
                    lookupTable = if (test.type == "ping") ICMP_PING_INTERNAL_ERROR_CODE_MAP else TCP_PING_INTERNAL_ERROR_CODE_MAP
                } else if (test is Telnet) {
                    lookupTable = TELNET_INTERNAL_ERROR_CODE_MAP
                }
            } else {
                // Must be External testing
                if (test is HttpsGet) {
                    lookupTable = HTTPS_EXTERNAL_ERROR_CODE_MAP
                } else if (isHTTP) {
                    lookupTable = HTTP_EXTERNAL_ERROR_CODE_MAP
                } else if (test is Ping) {
                    lookupTable = if (test.type == "ping") ICMP_PING_EXTERNAL_ERROR_CODE_MAP else TCP_PING_EXTERNAL_ERROR_CODE_MAP
                } else if (test is Telnet) {
                    lookupTable = TELNET_EXTERNAL_ERROR_CODE_MAP
                }
            }
        } else {
            // Roaming and voice tables are chosen only when the test is not a ConfiguredTest. A
            // supported test that lands in no branch, such as a Ping that is not a ConfiguredTest,
            // leaves the table null.
            if (test is RoamingAnalysis) {
                lookupTable = ROAM_ERROR_CODE_MAP
            } else if (test is VoiceAnalysis) {
                lookupTable = VOICE_ERROR_CODE_MAP
            }
        }

        return lookupTable
    }

    /**
     * Supplies the display type used for the fallback root cause and for any raw check without a
     * type. HTTPS and HTTP tests share the "Internal HTTP" and "External HTTP" labels, chosen by
     * isInternal. Any other test returns null, and that null then becomes the type of the RawCheck
     * or CheckResult.
     */
    private fun getResultType(test: Test<*>): String?{
        if (test is HttpsGet) {
            if ((test as HttpsGet).isInternal) {
                return "Internal HTTP"
            } else {
                return "External HTTP"
            }
        } else if (test is HttpGet) {
            if ((test as HttpGet).isInternal) {
                return "Internal HTTP"
            } else {
                return "External HTTP"
            }
        } else if (test is Ping) {
            return "Ping"
        } else if (test is Telnet) {
            return "Telnet"
        } else if (test is VoiceAnalysis) {
            return "Voice call"
        } else if (test is RoamingAnalysis) {
            return "Roam"
        }
        return null
    }
}
