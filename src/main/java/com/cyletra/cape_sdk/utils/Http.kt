package com.cyletra.cape_sdk.utils

import okhttp3.OkHttpClient
import java.io.IOException
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

object Http {

    /**
     * An HTTP error status (4xx or 5xx).
     */
    class HttpException(val statusCode: Int, message: String) : IOException(message) {
        companion object {
            fun forUnexpectedStatusCode(statusCode: Int) =
                HttpException(statusCode, "Unexpected status code: $statusCode")
        }
    }

    /**
     * Throws HttpException for a 4xx or 5xx status, as Python's requests raise_for_status does;
     * any other status passes.
     */
    fun raiseForStatus(response: retrofit2.Response<*>) = raiseForStatus(response.code(), response.message())

    fun raiseForStatus(response: okhttp3.Response) = raiseForStatus(response.code, response.message)

    private fun raiseForStatus(statusCode: Int, reason: String) {
        if (statusCode in 400..599) {
            throw HttpException(statusCode, "$statusCode $reason")
        }
    }

    /**
     * A client that accepts any certificate and host name, for tests configured not to validate
     * SSL certificates.
     */
    fun buildInsecureClient(): OkHttpClient {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustAll), SecureRandom())
        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
            .build()
    }
}
