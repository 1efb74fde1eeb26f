package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.TestConfig
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.testing.triage.IssueCode
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import java.util.Locale

/**
 * Class for multiplexing ConfigTest + Config class pairs so that we don't have
 * to write a ConfigTest + Config class pair for each test that can be
 * configured.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
open class ConfiguredTest<T : TestConfig, U : TestResult<*>>(
    @JsonIgnore protected val config: T
) : Test<U>() {
    private val serviceName = config.service
    open val successResolves: Set<IssueCode> = mutableSetOf()

    /**
     * The config's test type, e.g. "ping" or "port_open", which the runner and triage compare.
     */
    val type = config.type

    /**
     * The comparison ignores case; a null category gives false.
     */
    val isInternal: Boolean
        get() = config.serviceCategory?.lowercase(Locale.ROOT) == "internal"

    override val service: String?
        get() = config.service

    override fun execute(common: BaseModel.Common?): U? {
        // The base class has no test to run; subclasses supply the real execution.
        return null
    }

    companion object {
        /**
         * Creates a multiplexed test from the given configuration data.
         *
         * @param config object for all configurable tests that can be created
         * to be used for the configuration
         *
         * @return Test for use in the repertory
         */
        @JvmStatic
        fun fromConfig(config: TestConfig): ConfiguredTest<*, *> {
            // The cast must match the type string, or a ClassCastException is thrown. "port_open"
            // and "ping" both build a Ping.
            when (config.type) {
                Telnet.CONFIG_TYPE_TELNET -> return Telnet(config as TestConfig.Telnet)
                HttpGet.CONFIG_TYPE -> {
                    val httpConfig = config as TestConfig.HttpGet
                    // One "http_get" config yields HttpsGet or HttpGet depending on its isHttps
                    // flag.
                    return if (httpConfig.isHttps()) {
                        HttpsGet(httpConfig)
                    } else {
                        HttpGet(httpConfig)
                    }
                }
                Ping.CONFIG_TYPE_TCP_PING -> return Ping(config)
                Ping.CONFIG_TYPE_ICMP_PING -> return Ping(config)
            }
            // Any type string not listed above ends here.
            throw UnsupportedOperationException("Unknown config type: ${config.type}")
        }
    }
}
