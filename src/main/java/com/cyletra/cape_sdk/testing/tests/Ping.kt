/*
 * Runs an ICMP or TCP ping against the configured host and turns the outcome into a
 * TestResult.Ping. A missing host, or a missing port for a TCP ping, fails at once before any
 * network work is done. Otherwise the ping runs inside runBlocking, so execute blocks the calling
 * thread until executePing returns or throws. Thrown exceptions are mapped to DNS, timeout or
 * generic failure statuses. Every return path dereferences common with !!, so callers must pass a
 * non-null common.
 */
package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.TestConfig
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.models.ping.PingResult
import com.cyletra.cape_sdk.testing.triage.IssueCode
import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.utils.executePing
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.EnumSet
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class Ping(config: TestConfig) : ConfiguredTest<TestConfig, TestResult.Ping>(config) {

    companion object {
        /**
         * Type value that requires a port, compared exactly against config.type.
         */
        const val CONFIG_TYPE_TCP_PING:String = "port_open"
        const val CONFIG_TYPE_ICMP_PING:String = "ping"
        const val TAG = "PingTest"

        /**
         * Read-only set of ping and DNS failure codes exposed through successResolves; the
         * unmodifiable wrapper stops callers from changing it.
         */
        val SUCCESS_RESOLVES: Set<IssueCode> = Collections.unmodifiableSet(
            EnumSet.of(
                IssueCode.EXTERNAL_SERVICE_TCP_PING_FAILED,
                IssueCode.EXTERNAL_SERVICE_ICMP_PING_FAILED,
                IssueCode.INTERNAL_SERVICE_TCP_PING_FAILED,
                IssueCode.INTERNAL_SERVICE_ICMP_PING_FAILED,
                IssueCode.EXTERNAL_SERVICE_DNS_FAILURE,
                IssueCode.INTERNAL_SERVICE_DNS_FAILURE
            )
        )
    }

    override val successResolves: Set<IssueCode> = SUCCESS_RESOLVES

    override fun execute(common: BaseModel.Common?): TestResult.Ping {
        // With no host, only a type of exactly "ping" gives NoICMPDest; any other type, including
        // "port_open" or null, gives NoTCPDest.
        if (config.host == null) {
            return if (config.type == CONFIG_TYPE_ICMP_PING) {
                TestResult.Ping(
                    common = common!!,
                    TestResult.Status.failed(FarshotError.Ping.NoICMPDest(Throwable())),
                    TestResult.Config.fromTestConfig(config),
                    null
                )
            } else {
                TestResult.Ping(
                    common = common!!,
                    TestResult.Status.failed(FarshotError.Ping.NoTCPDest(Throwable())),
                    TestResult.Config.fromTestConfig(config),
                    null
                )
            }
        }
        // A port is checked only for the TCP type, so an ICMP ping with a null port continues.
        if (config.port == null && config.type == CONFIG_TYPE_TCP_PING) return TestResult.Ping(
            common = common!!,
            TestResult.Status.failed(FarshotError.Ping.NoTCPPort(Throwable())),
            TestResult.Config.fromTestConfig(config),
            null
        )

        // Declared outside the try so that the catch block can log whatever was assigned before
        // the failure.
        var pingResult: PingResult? = null
        try {
            runBlocking {
                // Host is non-null after the earlier check, but a null type throws here, and the
                // catch maps that to a Generic failure.
                val pingType = config.type!!
                val pingDestination = config.host!!
                val pingPort = config.port

                // 20 is the ping timeout
                pingResult = executePing(pingType, pingDestination, pingPort, 20)
            }
            Timber.d("$TAG Ping_result: ${pingResult?.let { Jackson.toJson(it) }}: ${config.host}: ${config.type}")
            // Success needs at least one received packet, and a null count is treated as 0. For
            // example, 3 received packets give a succeeded status with the PingResult attached.
            if (pingResult != null && (pingResult!!.mtrReceivedPackets ?: 0) >= 1) return TestResult.Ping(
                common = common!!,
                TestResult.Status.succeeded(),
                TestResult.Config.fromTestConfig(config),
                pingResult
            )
            else if (pingResult != null && pingResult!!.mtrReceivedPackets == 0) return TestResult.Ping(
                common = common!!,
                TestResult.Status.failed(FarshotError.Ping.NoPacketsReceived(Throwable())),
                TestResult.Config.fromTestConfig(config),
                null
            )
        } catch (e: Exception) {
            Timber.e("$TAG Ping_result_exception: ${pingResult?.let { Jackson.toJson(it) }}")
            // UnknownHostException becomes a DNS lookup failure, and both timeout types become
            // Ping.Timeout. Any other exception becomes Generic.
            val failedStatus = when (e) {
                is UnknownHostException -> {
                    TestResult.Status.failed(FarshotError.Dns.DNSLookupFailed(e))
                }

                is TimeoutException -> {
                    TestResult.Status.failed(FarshotError.Ping.Timeout(e))
                }
                is SocketTimeoutException -> {
                    TestResult.Status.failed(FarshotError.Ping.Timeout(e))
                }
                else -> {
                    TestResult.Status.failed(FarshotError.Ping.Generic(e))
                }
            }
            return TestResult.Ping(
                common = common!!,
                failedStatus,
                TestResult.Config.fromTestConfig(config),
                null
            )
        }
        // Reached when pingResult stays null or its received-packet count is null.
        return TestResult.Ping(
            common = common!!,
            TestResult.Status.failed(FarshotError.Ping.Generic(Throwable())),
            TestResult.Config.fromTestConfig(config),
            null
        )
    }
}
