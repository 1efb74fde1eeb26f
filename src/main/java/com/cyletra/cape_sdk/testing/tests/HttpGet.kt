/*
 * Runs a single GET request against the URL built from a TestConfig.HttpGet and turns the outcome
 * into a TestResult.HttpGet. execute first makes sure the shared analytics helper is initialized.
 * It then returns a failed result without sending anything when host or protocol is missing, or
 * when the URL is plain HTTP and the platform network security policy forbids cleartext to that
 * host. Otherwise it times the call, optionally treats error status codes as failures, and maps
 * any thrown exception to a FarshotError category through the companion's classifier. Every
 * request that is actually sent also logs an analytics event.
 */
package com.cyletra.cape_sdk.testing.tests

import android.security.NetworkSecurityPolicy

import com.cyletra.cape_sdk.analytics.AnalyticsHelper
import com.cyletra.cape_sdk.analytics.IAnalyticsHelper
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.TestConfig
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.testing.triage.IssueCode
import com.cyletra.cape_sdk.utils.Http
import com.cyletra.cape_sdk.utils.Jackson
import com.fasterxml.jackson.annotation.JsonIgnore

import java.io.IOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException
import java.util.Collections
import java.util.EnumSet

import javax.net.ssl.SSLException

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject
import org.threeten.bp.Duration
import org.threeten.bp.Instant

import timber.log.Timber

/**
 * Implements an HTTP/HTTPS GET test using OkHttp.
 */
open class HttpGet(
    config: TestConfig.HttpGet
) : ConfiguredTest<TestConfig.HttpGet, TestResult.HttpGet>(
    config
) {

    /**
     * Assigned at the start of execute and read by logHttp, so logHttp may only run after execute
     * has set it; an earlier call would throw for an uninitialized lateinit property.
     */
    @JsonIgnore
    private lateinit var analyticsHelper: IAnalyticsHelper
    private val host: String? = config.host
    private val port: Int? = config.port
    private val errorOnStatusCode: Boolean = config.errorOnStatusCode

    /**
     * HttpsGet overrides this with its HTTPS-specific set.
     */
    override val successResolves: Set<IssueCode> = SUCCESS_RESOLVES

    override fun execute(common: BaseModel.Common?): TestResult.HttpGet {
        // Initialize analytics if it is not already.
        analyticsHelper = AnalyticsHelper.getInstance()
        if (!analyticsHelper.isInitialized()) {
            analyticsHelper.initialize()
        }

        // Checked before buildHttpUrl so an incomplete config never reaches URL building. The
        // generic IOException matches no specific branch of farshotErrorFromIOException and
        // becomes FarshotError.Http.Generic. No analytics event is logged on this path.
        if (config.host.isNullOrEmpty() || config.protocol.isNullOrEmpty()) {
            return TestResult.HttpGet.failed(
                common!!,
                TestResult.Config.fromTestConfig(config),
                farshotErrorFromIOException(
                    IOException(
                        "Error performing HTTP_GET test"
                    )
                )
            )
        }

        val url = config.buildHttpUrl()
        val cleartextTrafficPermitted =
            NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(url.host)
        // Only plain-HTTP URLs are blocked here; an HTTPS URL proceeds whatever the cleartext
        // policy says. Example: http to a host where cleartext is disallowed gives a failed result
        // with Http.Generic and no analytics event.
        if (!cleartextTrafficPermitted && !url.isHttps) {
            Timber.tag(TAG).w(
                "Skipping HTTP_GET test for URL '%s' as cleartext traffic is not permitted",
                url
            )

            return TestResult.HttpGet.failed(
                common!!,
                TestResult.Config.fromTestConfig(config),
                farshotErrorFromIOException(
                    IOException(
                        "Error performing HTTP_GET test"
                    )
                )
            )
        }

        Timber.tag(TAG).d("Running HTTP_GET test for URL: %s", url)

        // The client depends on whether the config asks for certificate validation.
        val client =
            if (config.validateSslCertificate()) OkHttpClient() else Http.buildInsecureClient()
        val request: Request = Request.Builder()
            .get()
            .url(url)
            .build()
        // Timing starts before the call, so duration covers everything until execute returns, but
        // not the status check that follows.
        val startTime = Instant.now()
        try {
            // use closes the response whether the block returns or throws.
            client.newCall(request).execute().use {
                val endTime = Instant.now()
                val duration = Duration.between(startTime, endTime)
                // Anything thrown here lands in the catch below, so a status failure is logged and
                // reported like a network failure; a 404 carried in an Http.HttpException is
                // classified as NotFound.
                if (config.errorOnStatusCode) Http.raiseForStatus(it)
                logHttp(true)
                return TestResult.HttpGet.succeeded(common!!, TestResult.Config.fromTestConfig(config), duration)
            }
        } catch (exc: Exception) {
            // The catch takes every Exception, not only IOException, and the classifier falls back
            // to Generic for anything it does not recognise.
            Timber.tag(TAG).i(exc, "Error performing HTTP_GET test")
            val error = farshotErrorFromIOException(exc)
            logHttp(false)
            return TestResult.HttpGet.failed(common!!, TestResult.Config.fromTestConfig(config), error)
        }
    }

    /**
     * Triggers [HTTP_TEST] or [HTTPS_TEST] analytics event.
     */
    private fun logHttp(succeeded: Boolean) {
        // The event payload holds the success flag plus the config serialized by Jackson.
        val json = JSONObject()
        json.putOpt(SUCCEEDED, succeeded)
        json.putOpt(CONFIG, Jackson.toJson(config))

        // A runtime type check picks the event name, so HttpsGet needs no override to report as
        // https_test.
        val event = if (this is HttpsGet) HTTPS_TEST else HTTP_TEST
        analyticsHelper.logEvent(event, json.toString())
    }

    companion object {
        private const val TAG = "HttpGet"

        const val HTTP_TEST = "http_test"
        const val HTTPS_TEST = "https_test"
        const val SUCCEEDED = "succeeded"

        /**
         * ProtocolException is split by substrings of its message. For example, a message starting
         * with "Too many follow-up requests" becomes TooManyRedirects, while a null or unmatched
         * message becomes BadResponse. UnknownHostException is reported as a DNS failure rather
         * than an HTTP one.
         */
        private fun farshotErrorFromIOException(e: Exception): FarshotError {
            return when (e) {
                is Http.HttpException -> {
                    if (e.statusCode == 404) FarshotError.Http.NotFound(e) else FarshotError.Http.HTTPError(e)
                }
                is SSLException -> {
                    FarshotError.Http.SSLError(e)
                }
                is SocketTimeoutException -> {
                    FarshotError.Http.Timeout(e)
                }
                is ProtocolException -> {
                    when (e.message) {
                        null -> {
                            FarshotError.Http.BadResponse(e)
                        }
                        else -> {
                            when {
                                e.message!!.contains("Too many follow-up requests") ->
                                    FarshotError.Http.TooManyRedirects(e)
                                e.message!!.contains("Unexpected status line") ->
                                    FarshotError.Http.UnexpectedStatusCode(e)
                                e.message!!.contains("unexpected end of stream") ->
                                    FarshotError.Http.NoResponse(e)
                                else ->
                                    FarshotError.Http.BadResponse(e)
                            }
                        }
                    }
                }
                is UnknownServiceException -> {
                    FarshotError.Http.ServiceNotKnown(e)
                }
                is UnknownHostException -> {
                    FarshotError.Dns.DNSLookupFailed(e)
                }
                else -> {
                    FarshotError.Http.Generic(e)
                }
            }
        }

        const val CONFIG_TYPE = "http_get"
        const val CONFIG = "config"
        /**
         * Wrapped as unmodifiable so the shared companion set cannot be changed through
         * successResolves.
         */
        val SUCCESS_RESOLVES: Set<IssueCode> = Collections.unmodifiableSet(
            EnumSet.of(
                IssueCode.INTERNAL_HTTP_TIMEOUT,
                IssueCode.INTERNAL_HTTP_SERVICE_NOT_KNOWN,
                IssueCode.INTERNAL_HTTP_CONNECTION_ERROR,
                IssueCode.INTERNAL_HTTP_TOO_MANY_REDIRECTS,
                IssueCode.INTERNAL_HTTP_STATUS_CODE_ERROR,
                IssueCode.INTERNAL_HTTP_UNKNOWN_ERROR,
                IssueCode.EXTERNAL_HTTP_TIMEOUT,
                IssueCode.EXTERNAL_HTTP_SERVICE_NOT_KNOWN,
                IssueCode.EXTERNAL_HTTP_CONNECTION_ERROR,
                IssueCode.EXTERNAL_HTTP_TOO_MANY_REDIRECTS,
                IssueCode.EXTERNAL_HTTP_STATUS_CODE_ERROR,
                IssueCode.EXTERNAL_HTTP_UNKNOWN_ERROR,
                IssueCode.INTERNAL_HTTP_REDIRECT_SSL_ERROR,
                IssueCode.EXTERNAL_HTTP_REDIRECT_SSL_ERROR,
                IssueCode.EXTERNAL_SERVICE_DNS_FAILURE,
                IssueCode.INTERNAL_SERVICE_DNS_FAILURE,
                IssueCode.INTERNAL_SERVICE_UNAVAILABLE,
                IssueCode.EXTERNAL_SERVICE_UNAVAILABLE,
                IssueCode.DNS_NO_ANSWERS,
                IssueCode.INTERNAL_HTTP_GENERIC_ERROR,
                IssueCode.EXTERNAL_HTTP_GENERIC_ERROR
            )
        )
    }
}
