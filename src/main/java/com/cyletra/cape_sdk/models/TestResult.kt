/*
 * Models the results of device and network tests as Jackson-serialized objects, with one nested
 * subclass per test kind. Each result carries a Common part, a Status, an optional Config and a
 * typed extra. Status and Config are flattened into the result's own JSON. Each subclass supplies
 * its own testTypeCode and exposes target, timing or analysis fields through getters. Construction
 * reads the WifiHelper and SystemHelper singletons, so both must be initialized before any result
 * is built. On reading JSON, the test_type_code value picks the subclass, but only the four
 * subclasses listed in JsonSubTypes can be chosen.
 */
package com.cyletra.cape_sdk.models

import com.cyletra.cape_sdk.SystemHelper
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.models.BaseModel.Common
import com.cyletra.cape_sdk.models.analysis.AnalysisEventResult
import com.cyletra.cape_sdk.models.extras.AnalysisEventExtra
import com.cyletra.cape_sdk.models.extras.ApScanExtra
import com.cyletra.cape_sdk.models.extras.MonitoredBatteryStatsExtra
import com.cyletra.cape_sdk.models.extras.MonitoredWifiStatsExtra
import com.cyletra.cape_sdk.models.ping.PingResult
import com.cyletra.cape_sdk.testing.tests.Test
import com.cyletra.cape_sdk.utils.Jackson
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.annotation.JsonUnwrapped
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import org.threeten.bp.Duration
import java.util.UUID

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
@JsonTypeInfo(include = JsonTypeInfo.As.EXISTING_PROPERTY, use = JsonTypeInfo.Id.NAME, property = "test_type_code", visible = true)
@JsonSubTypes(
    JsonSubTypes.Type(value = TestResult.ApScan::class, name = TestResult.ApScan.TEST_TYPE_CODE),
    JsonSubTypes.Type(value = TestResult.HttpGet::class, name = TestResult.HttpGet.TEST_TYPE_CODE),
    JsonSubTypes.Type(value = TestResult.Ping::class, name = TestResult.Ping.TEST_TYPE_CODE),
    JsonSubTypes.Type(value = TestResult.ArpingGateway::class, name = TestResult.ArpingGateway.TEST_TYPE_CODE),
)
/**
 * The constructor is private, so only the nested subclasses create results. The Common passed in
 * is not kept: a new one is built from its interface, network key, DHCP, settings, operator,
 * config metadata and device MAC values. The `!!` on both getInstance calls throws
 * NullPointerException if either helper has not been set up.
 */
open class TestResult<T> private constructor(
    common: Common,
    @field:JsonUnwrapped private val status: Status,
    @field:JsonUnwrapped private val config: Config?,
    extra: T? = null
) : BaseModel<T?>(
    // Rebuild the common part with the current Wi-Fi and Android context
    Common(
        Context(
            common.context.interfaceFields,
            common.context.networkKey, common.context.dhcpFields,
            WifiHelper.getInstance()!!.wifiFields, SystemHelper.getInstance()!!.getAndroidContext()
        ),
        common.settings,
        common.operator, common.configMetadata,
        common.deviceMacAddress
    ),
    extra
) {

    /**
     * This is null on the base class; only RoamingAnalysis and VoiceAnalysis override it,
     * returning the test they were built from. It is kept out of JSON.
     */
    @JsonIgnore
    open val test: Test<*>? = null

    /**
     * A fresh random UUID is assigned per instance and is not serialized, so two results built
     * from the same data still differ here.
     */
    @JsonIgnore
    var testUuid: String = UUID.randomUUID().toString()

    /**
     * The base value is empty; every subclass shown overrides it with its TEST_TYPE_CODE. It is
     * serialized as test_type_code, which drives subtype selection.
     */
    @get:JsonProperty
    open val testTypeCode: String
        get() = ""

    /**
     * This is null when the status was built with Status.completed; VoiceAnalysis replaces it with
     * its own flag.
     */
    open val isSucceeded: Boolean?
        get() = status.succeeded

    val error: FarshotError?
        get() = status.error

    /**
     * A status is in one of three states: succeeded true, false, or null for finished without a
     * verdict. NON_NULL drops null fields from the JSON, so a result with no error has no
     * error_message or error_code. The error object itself is ignored; only its message and code
     * are written.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    class Status private constructor(
        val succeeded: Boolean?,
        private val completed: Boolean,
        @JsonIgnore val error: FarshotError?
    ) {
        @get:JsonProperty
        val errorMessage: String?
            get() = error?.message

        @get:JsonProperty
        val errorCode: Int?
            get() = error?.code

        companion object {
            @JvmStatic
            fun succeeded(): Status {
                return Status(true, true, null)
            }

            @JvmStatic
            fun failed(error: FarshotError?): Status {
                return Status(false, true, error)
            }

            /**
             * This leaves succeeded null, which NON_NULL then omits. It is used where an outcome
             * has no plain pass or fail, as in VoiceAnalysis.
             */
            @JvmStatic
            fun completed(error: FarshotError?): Status {
                return Status(null, true, error)
            }
        }
    }

    /**
     * Holds the service and target copied from a TestConfig, and is unwrapped into the result
     * alongside the status.
     */
    class Config(private val service: String?, private val target: String?) {

        companion object {

            @JvmStatic
            fun fromTestConfig(config: TestConfig): Config {
                return Config(config.service, config.target)
            }
        }
    }

    /**
     * There is no factory and no config; the caller supplies the status directly. It has no extra
     * payload and is not listed in JsonSubTypes.
     */
    class DeviceGatewayConnectivity(common: Common, status: Status) : TestResult<Void>(common, status, null) {

        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "DEVICE_GATEWAY_CONNECTIVITY"
        }
    }

    /**
     * Elapsed time is written as elapsed_time_seconds through SecondsDurationSerializer. The
     * factories are the only way in: succeeded keeps the duration, and failed sets it to null so
     * the field carries no timing.
     */
    class HttpGet private constructor(
        common: Common,
        status: Status,
        config: Config?,
        @field:JsonProperty("elapsed_time_seconds")
        @field:JsonSerialize(using = Jackson.SecondsDurationSerializer::class)
        private val elapsedTime: Duration?
    ) : TestResult<Void>(common, status, config) {

        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "HTTP_GET"

            @JvmStatic
            fun succeeded(common: Common, config: Config, elapsedTime: Duration?): HttpGet {
                return HttpGet(common, Status.succeeded(), config, elapsedTime)
            }

            @JvmStatic
            fun failed(common: Common, config: Config, error: FarshotError?): HttpGet {
                return HttpGet(common, Status.failed(error), config, null)
            }
        }
    }

    /**
     * The extra slot is always null here. PingResult is JSON-ignored as a whole, and the getters
     * below write its fields at top level instead. If pingResult is null, every one of those
     * fields is null.
     */
    class Ping(
        common: Common,
        status: Status,
        config: Config,
        @JsonIgnore private val pingResult: PingResult?
    ) : TestResult<PingResult>(common, status, config, null) {

        @get:JsonProperty
        val target: String?
            get() = pingResult?.target

        @get:JsonProperty
        val protocol: String?
            get() = pingResult?.protocol

        @get:JsonProperty
        val mtrSentPackets: Int?
            get() = pingResult?.mtrSentPackets

        @get:JsonProperty
        val mtrReceivedPackets: Int?
            get() = pingResult?.mtrReceivedPackets

        @get:JsonProperty
        val mtrDroppedPackets: Int?
            get() = pingResult?.mtrDroppedPackets

        @get:JsonProperty
        val latency: Float?
            get() = pingResult?.latency

        @get:JsonProperty
        val mtrMinimumLatency: Float?
            get() = pingResult?.mtrMinimumLatency

        @get:JsonProperty
        val mtrMaximumLatency: Float?
            get() = pingResult?.mtrMaximumLatency

        @get:JsonProperty
        val mtrAverageJitter: Float?
            get() = pingResult?.mtrAverageJitter

        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "PING"
        }
    }

    /**
     * An AP scan is always recorded as succeeded with no config; the scan data lives entirely in
     * the extra.
     */
    class ApScan(common: Common, extra: ApScanExtra?) :
        TestResult<ApScanExtra>(common, Status.succeeded(), null, extra) {
        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "AP_SCAN_ANDROID"
        }
    }

    /**
     * The gateway address is held in an ignored field and written back out as target; there is no
     * config and no extra.
     */
    class ArpingGateway(
        common: Common,
        status: Status,
        @JsonIgnore private val targetGateway: String?
    ) : TestResult<String>(common, status, null) {

        @get:JsonProperty
        val target: String?
            get() = targetGateway

        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "GATEWAY"
        }
    }

    /**
     * Target and elapsed time are written at top level, and the extra is a String. Success carries
     * a duration and no extra; failure carries an extra and no duration.
     */
    class Dns(
        common: Common,
        status: Status,
        @JsonIgnore private val serviceTarget: String,
        @field:JsonProperty("elapsed_time_seconds")
        @field:JsonSerialize(using = Jackson.SecondsDurationSerializer::class)
        private val elapsedTime: Duration? = null,
        extra: String? = null
    ) : TestResult<String>(common, status, null, extra) {

        @get:JsonProperty
        val target: String
            get() = serviceTarget

        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "DNS_RESOLVE"

            @JvmStatic
            fun succeeded(common: Common, target: String, elapsedTime: Duration?): Dns {
                return Dns(common, Status.succeeded(), target, elapsedTime)
            }

            @JvmStatic
            fun failed(common: Common, target: String, error: FarshotError?, extra: String?): Dns {
                // A named argument is needed because elapsedTime sits between target and extra; it
                // therefore stays at its default of null.
                return Dns(common, Status.failed(error), target, extra = extra)
            }
        }

    }

    /**
     * Network details come from analysisEventResult and are written at top level, while
     * analysisEventExtra becomes the extra. The roaming event name is written as roaming_event,
     * and test returns the test the analysis came from.
     */
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    class RoamingAnalysis(
        common: Common,
        status: Status,
        analysisEventExtra: AnalysisEventExtra,
        @JsonIgnore private val analysisEventResult: AnalysisEventResult,
        @JsonIgnore private val initialTest: Test<*>,
        @JsonIgnore private val roamingEventName: String
    ) : TestResult<AnalysisEventExtra>(common, status, null, analysisEventExtra) {

        @get:JsonProperty
        val macAddress: String?
            get() = analysisEventResult.macAddress

        @get:JsonProperty
        val wifiApMac: String?
            get() = analysisEventResult.wifiApMac

        @get:JsonProperty
        val wifiSsid: String?
            get() = analysisEventResult.wifiSsid

        @get:JsonProperty
        val wifiChannel: String?
            get() = analysisEventResult.wifiChannel

        @get:JsonProperty
        val wifiFrequency: String?
            get() = analysisEventResult.wifiFrequency

        @get:JsonProperty
        val wifiRssi: String?
            get() = analysisEventResult.wifiRssi

        @get:JsonProperty
        val roamingEvent: String?
            get() = roamingEventName

        override val test: Test<*>?
            get() = initialTest

        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "ZEBRA_ROAMING_ANALYSIS"

            @JvmStatic
            fun succeeded(
                common: Common,
                extra: AnalysisEventExtra, analysisEventResult: AnalysisEventResult,
                test: Test<*>, roamingEvent: String
            ): RoamingAnalysis {

                return RoamingAnalysis(
                    common, Status.succeeded(), extra,
                    analysisEventResult, test, roamingEvent
                )
            }

            /**
             * Because error has a default but sits before test, callers that omit it must pass
             * test and roamingEvent by name.
             */
            @JvmStatic
            fun failed(
                common: Common,
                extra: AnalysisEventExtra, analysisEventResult: AnalysisEventResult,
                error: FarshotError? = null,
                test: Test<*>, roamingEvent: String
            ): RoamingAnalysis {

                return RoamingAnalysis(
                    common, Status.failed(error), extra,
                    analysisEventResult, test, roamingEvent
                )
            }
        }
    }

    /**
     * Unlike the other results, isSucceeded here reports the successful flag passed in, not the
     * status. The two can differ: a failed result built with successful = true still answers true.
     */
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    class VoiceAnalysis(
        common: Common,
        status: Status,
        extra: AnalysisEventExtra,
        @JsonIgnore private val analysisEventResult: AnalysisEventResult,
        @JsonIgnore private val initialTest: Test<*>,
        @JsonIgnore private val successful: Boolean?,
        @JsonIgnore private val voiceService: String?
    ) : TestResult<AnalysisEventExtra>(common, status, null, extra) {

        @get:JsonProperty
        val macAddress: String?
            get() = analysisEventResult.macAddress

        @get:JsonProperty
        val wifiApMac: String?
            get() = analysisEventResult.wifiApMac

        @get:JsonProperty
        val wifiSsid: String?
            get() = analysisEventResult.wifiSsid

        @get:JsonProperty
        val wifiChannel: String?
            get() = analysisEventResult.wifiChannel

        @get:JsonProperty
        val wifiFrequency: String?
            get() = analysisEventResult.wifiFrequency

        @get:JsonProperty
        val wifiRssi: String?
            get() = analysisEventResult.wifiRssi

        /**
         * voiceService takes priority; when it is null, the service of the originating test is
         * used.
         */
        @get:JsonProperty
        val service: String?
            get() = voiceService ?: initialTest.service

        override val isSucceeded: Boolean?
            get() = successful

        override val test: Test<*>?
            get() = initialTest

        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "ZEBRA_VOICE_ANALYSIS"

            @JvmStatic
            fun succeeded(
                common: Common,
                extra: AnalysisEventExtra, analysisEventResult: AnalysisEventResult,
                test: Test<*>, successful: Boolean?, voiceService: String?
            ): VoiceAnalysis {

                // Only an explicit true gives a succeeded status. For example, successful = null
                // or false yields Status.completed(null), so the serialized status has no
                // succeeded field, while isSucceeded still returns the raw value.
                return VoiceAnalysis(
                    common,
                    if (successful == true) Status.succeeded() else Status.completed(null),
                    extra, analysisEventResult,
                    test, successful, voiceService
                )
            }

            @JvmStatic
            fun failed(
                common: Common,
                extra: AnalysisEventExtra, analysisEventResult: AnalysisEventResult,
                error: FarshotError? = null,
                test: Test<*>, successful: Boolean?, voiceService: String?
            ): VoiceAnalysis {

                // Failure uses Status.completed(error), not Status.failed. The error is recorded
                // but the status's succeeded stays null, and isSucceeded still reflects the
                // successful argument.
                return VoiceAnalysis(
                    common, Status.completed(error),
                    extra, analysisEventResult,
                    test, successful, voiceService
                )
            }
        }
    }

    /**
     * Monitored Wi-Fi statistics are always marked succeeded and carry their data only in the
     * extra.
     */
    class WifiStats(common: Common, extra: MonitoredWifiStatsExtra?) :
        TestResult<MonitoredWifiStatsExtra>(common, Status.succeeded(), null, extra) {
        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "WIFI_STATS"
        }
    }

    /**
     * Works the same as WifiStats, but for monitored battery statistics.
     */
    class BatteryStats(common: Common, extra: MonitoredBatteryStatsExtra?) :
        TestResult<MonitoredBatteryStatsExtra>(common, Status.succeeded(), null, extra) {
        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "ANDROID_BATTERY_STATS"
        }
    }

    /**
     * This is typed with PingResult, but the extra is always null. Target and elapsed_time_seconds
     * are written at top level, as in Dns.
     */
    class Telnet(
        common: Common,
        status: Status,
        config: Config,
        @JsonIgnore private val serviceTarget: String,
        @field:JsonProperty("elapsed_time_seconds")
        @field:JsonSerialize(using = Jackson.SecondsDurationSerializer::class)
        private val elapsedTime: Duration? = null,
    ) : TestResult<PingResult>(common, status, config, null) {

        @get:JsonProperty
        val target: String
            get() = serviceTarget

        override val testTypeCode: String
            get() = TEST_TYPE_CODE

        companion object {
            const val TEST_TYPE_CODE: String = "TELNET"

            @JvmStatic
            fun succeeded(
                common: Common,
                config: Config,
                target: String,
                elapsedTime: Duration?
            ): Telnet {

                return Telnet(common, Status.succeeded(), config, target, elapsedTime)
            }

            @JvmStatic
            fun failed(
                common: Common,
                config: Config,
                target: String,
                error: FarshotError?
            ): Telnet {

                // elapsedTime is left at its default of null, so a failed telnet result has no
                // timing.
                return Telnet(common, Status.failed(error), config, target)
            }
        }
    }

}
