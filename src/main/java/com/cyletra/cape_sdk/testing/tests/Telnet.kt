/*
 * Checks a configured host and port with the telnet helper, which reports whether promptText was
 * seen and how long it took. execute maps that outcome to a TestResult.Telnet: success carries the
 * elapsed time, while a missing prompt or each exception kind becomes a failure with its own
 * FarshotError.Telnet variant.
 */
package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.TestConfig
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.testing.triage.IssueCode
import com.cyletra.cape_sdk.utils.telnet.telnet
import java.io.IOException
import java.util.Collections
import java.util.EnumSet
import java.util.concurrent.TimeoutException
import timber.log.Timber

internal class Telnet(config: TestConfig.Telnet) : ConfiguredTest<TestConfig, TestResult.Telnet>(config) {
    private val promptText = config.promptText
    private val target = "${config.host}:${config.port}"

    override val successResolves: Set<IssueCode> = SUCCESS_RESOLVES

    override fun execute(common: BaseModel.Common?): TestResult.Telnet {

        return try {
            // A null host or port makes !! throw NullPointerException, which reaches the generic
            // Exception handler and yields a Generic failure.
            val (promptFound, elapsedMillis) = telnet(
                config.host!!,
                config.port!!,
                promptText,
            )

            // Only a found prompt counts as success, and elapsedMillis is reported only in this
            // branch.
            if (promptFound) {
                // Every branch requires a non-null common; a NullPointerException raised here goes
                // to the generic handler, whose own common!! then throws it out of execute.
                TestResult.Telnet.succeeded(
                    common!!,
                    TestResult.Config.fromTestConfig(config),
                    target,
                    elapsedMillis
                )
            } else {
                TestResult.Telnet.failed(
                    common!!,
                    TestResult.Config.fromTestConfig(config),
                    target,
                    FarshotError.Telnet.PromptNotFound(Throwable("Prompt text not found")),
                )
            }
        } catch (ex: IOException) {
            // The final Exception handler catches everything else, so it must stay last or the
            // specific handlers would never be reached.
            Timber.e("Telnet, IOException ${ex.message}")
            TestResult.Telnet.failed(
                common!!,
                TestResult.Config.fromTestConfig(config),
                target,
                FarshotError.Telnet.GenericNetworkError(Throwable(ex.message)),
            )
        } catch (ex: TimeoutException) {
            Timber.e("Telnet, TimeoutException ${ex.message}")
            // Unlike the other failures, the timeout error keeps no message from the exception.
            TestResult.Telnet.failed(
                common!!,
                TestResult.Config.fromTestConfig(config),
                target,
                FarshotError.Telnet.Timeout(Throwable()),
            )
        } catch (ex: Exception) {
            Timber.e("Telnet, Exception ${ex.message}")
            TestResult.Telnet.failed(
                common!!,
                TestResult.Config.fromTestConfig(config),
                target,
                FarshotError.Telnet.Generic(Throwable(ex.message)),
            )
        }
    }

    companion object {
        const val CONFIG_TYPE_TELNET = "telnet"
        private const val TAG = "Telnet"
        /**
         * Ten codes covering internal and external connection, prompt, EOF, socket-timeout and
         * elapsed-time issues; the EnumSet is wrapped so callers cannot modify it.
         */
        val SUCCESS_RESOLVES: Set<IssueCode> = Collections.unmodifiableSet(
            EnumSet.of(
                IssueCode.EXTERNAL_TELNET_CONNECTION_ERROR,
                IssueCode.EXTERNAL_TELNET_PROMPT_NOT_FOUND,
                IssueCode.EXTERNAL_TELNET_SOCKET_EOF_ERROR,
                IssueCode.EXTERNAL_TELNET_SOCKET_TIMEOUT_ERROR,
                IssueCode.HIGH_EXTERNAL_TELNET_ELAPSED_TIME,
                IssueCode.HIGH_INTERNAL_TELNET_ELAPSED_TIME,
                IssueCode.INTERNAL_TELNET_CONNECTION_ERROR,
                IssueCode.INTERNAL_TELNET_PROMPT_NOT_FOUND,
                IssueCode.INTERNAL_TELNET_SOCKET_EOF_ERROR,
                IssueCode.INTERNAL_TELNET_SOCKET_TIMEOUT_ERROR,
            ),
        )
    }
}
