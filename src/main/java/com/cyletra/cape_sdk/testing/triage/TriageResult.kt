/*
 * Gathers a triage run into one JSON-serialisable object: the test and its error, interface and
 * Wi-Fi details taken from the context, the check results, and optional files. The constructor
 * copies values out of the context once, while rootCause is computed from the checks each time it
 * is read.
 */
package com.cyletra.cape_sdk.testing.triage

import com.cyletra.cape_sdk.models.Context
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.Files
import com.cyletra.cape_sdk.testing.tests.RoamingAnalysis
import com.cyletra.cape_sdk.testing.tests.Test
import com.cyletra.cape_sdk.testing.tests.VoiceAnalysis
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

/**
 * TriageResult stores the result of the whole triage.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class TriageResult(
    context: Context,
    test: Test<*>?,
    testError: FarshotError,
    checks: List<CheckResult?>?,
    files: Files? = null
) {
    var files: Files? = files
    private val test: Test<*>?
    private val testError: FarshotError?
    private val interfaceType: String?

    @field:JsonProperty("interface")
    private val _interface: String?
    private val context: Context
    private val ssid: String?
    private val checks: MutableList<CheckResult?>

    init {
        val isVoiceTest = test is VoiceAnalysis
        val isRoamingTest = test is RoamingAnalysis

        // Voice and roaming analyses are left out of the result together with their error
        this.test = if (isVoiceTest || isRoamingTest) null else test
        this.testError = if (isVoiceTest || isRoamingTest) null else testError
        this.interfaceType = context.interfaceFields.type
        this._interface = context.interfaceFields.name
        this.context = context
        this.ssid = context.wifiFields.ssid
        // checks must not be null. It is copied, so later changes to the caller's list do not
        // reach this result.
        this.checks = ArrayList<CheckResult?>(checks!!)
    }

    /**
     * Serialised as root_cause. It is the first check marked as a root cause, or null if there is
     * none, and a null entry in checks throws.
     */
    @get:JsonProperty
    val rootCause: CheckResult?
        get() = checks.stream().filter { result: CheckResult? -> result!!.isRootCause }
            .findFirst().orElse(null)
}
