/*
 * Runs one connectivity check against the device gateway and turns its outcome into a
 * TestResult.DeviceGatewayConnectivity. execute first makes sure the base URL parses. It then
 * signs a GET for the device's connectivity path with the device access token and blocks on
 * ApiRepository.deviceGatewayConnectivity. The ResultWrapper that comes back is sorted into
 * success, unexpected status code, unexpected content or no content. Every failure path goes
 * through the shared failedResult helper, which logs a warning, and a companion helper maps
 * IOException subtypes to FarshotError variants.
 */
package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.api.helper.ResultWrapper
import com.cyletra.cape_sdk.enums.EndpointPaths
import com.cyletra.cape_sdk.enums.HttpMethod
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.repositories.ApiRepository
import com.cyletra.cape_sdk.utils.signRequest
import com.cyletra.cape_sdk.utils.Http

import java.io.IOException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.net.UnknownServiceException

import javax.net.ssl.SSLException

import kotlinx.coroutines.runBlocking

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import timber.log.Timber

class DeviceGatewayConnectivity(
        baseUrl: String,
        private val deviceUid: String,
        deviceAccessToken: String,
        private val apiRepository: ApiRepository
) : Test<TestResult.DeviceGatewayConnectivity>() {

    /**
     * Appends the segments device, the device UID and connectivity to the base path. An
     * unparseable baseUrl leaves this null, which makes execute fail before any request is signed.
     */
    private val url: HttpUrl? = baseUrl.toHttpUrlOrNull()?.newBuilder()?.addPathSegment("device")?.addPathSegment(deviceUid)
            ?.addPathSegment("connectivity")?.build()

    /**
     * Held as a nullable var, but execute asserts it with !!, so it must still be set whenever
     * execute runs.
     */
    private var deviceAccessToken: String? = deviceAccessToken

    private var client: OkHttpClient = OkHttpClient.Builder().apply {
        val logger = HttpLoggingInterceptor()
        logger.level = HttpLoggingInterceptor.Level.BODY
        addInterceptor(logger)
    }.build()

    /**
     * common is asserted with !! on every return path, so callers must pass a non-null value or
     * execute throws instead of returning a result.
     */
    override fun execute(common: BaseModel.Common?): TestResult.DeviceGatewayConnectivity {
        Timber.tag(TAG).d("Running test...")

        if (url == null){
            return failedResult(common!!, FarshotError.CheckConnectivity.UnexpectedContent(Throwable()))
        }

        val method = HttpMethod.GET
        val operation = String.format(EndpointPaths.GET_DEVICE_CONNECTIVITY.path, deviceUid)
        // The signature covers the same formatted endpoint path, built from deviceUid, that the
        // repository call targets. The two trailing arguments are passed as null.
        val authorization = signRequest(deviceAccessToken!!, method, operation, null, null)

        // runBlocking holds the calling thread until the suspend repository call returns, which
        // keeps execute synchronous.
        val response = runBlocking { apiRepository.deviceGatewayConnectivity(authorization, deviceUid) }

        return if (response is ResultWrapper.GenericSuccess){
            Timber.tag(TAG).d("Test succeeded")
            TestResult.DeviceGatewayConnectivity(common!!, TestResult.Status.succeeded())
        } else if (response is ResultWrapper.GenericError) {
            val code = response.code
            // A non-null code other than 200, such as 503, is reported as UnexpectedStatusCode. An
            // error carrying no code, or carrying 200, is reported as unexpected content instead.
            if (code != null && code != EXPECTED_STATUS_CODE){
                val e = Http.HttpException.forUnexpectedStatusCode(code)
                failedResult(common!!, FarshotError.CheckConnectivity.UnexpectedStatusCode(e))
            } else {
                failedResult(common!!, FarshotError.CheckConnectivity.UnexpectedContent(Throwable()))
            }
        } else {
            // Any ResultWrapper that is neither GenericSuccess nor GenericError ends up here as no
            // content.
            failedResult(common!!, FarshotError.CheckConnectivity.NoContent(Throwable()))
        }
    }
    companion object {
        private const val TAG = "DeviceGatewayConnectivity"
        private const val EXPECTED_BODY = "Success"
        private const val EXPECTED_STATUS_CODE = 200

        /**
         * Picks the error by exception subtype. A ProtocolException is further split by text in
         * its message, and an unmatched message counts as unexpected content. IOExceptions not
         * listed here fall back to Generic.
         */
        private fun farshotErrorFromIOException(exception: IOException): FarshotError {
            return when (exception) {
                is SSLException -> FarshotError.CheckConnectivity.SSLError(exception)
                is SocketTimeoutException -> FarshotError.CheckConnectivity.Timeout(exception)
                is ProtocolException -> {
                    when {
                        exception.message!!.contains("Unexpected status line") -> {
                            FarshotError.CheckConnectivity.UnexpectedStatusCode(exception)
                        }
                        exception.message!!.contains("unexpected end of stream") -> {
                            FarshotError.CheckConnectivity.NoContent(exception)
                        }
                        else -> {
                            FarshotError.CheckConnectivity.UnexpectedContent(exception)
                        }
                    }
                }
                is UnknownServiceException -> FarshotError.Http.ServiceNotKnown(exception)
                is UnknownHostException -> FarshotError.Dns.DNSLookupFailed(exception)
                else -> FarshotError.CheckConnectivity.Generic(exception)
            }
        }

        /**
         * Logs the error at warning level before wrapping it in a failed status with the given
         * common data.
         */
        private fun failedResult(common: BaseModel.Common, error: FarshotError): TestResult.DeviceGatewayConnectivity {
            Timber.tag(TAG).w("Test failed: %s", error)
            return TestResult.DeviceGatewayConnectivity(common, TestResult.Status.failed(error))
        }
    }
}
