/*
 * Reuses HttpGet's request, timing and error classification unchanged, and differs only in the
 * issue codes it reports through successResolves. Its type alone makes the parent's logHttp emit
 * the https_test analytics event instead of http_test.
 */
package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.models.TestConfig
import com.cyletra.cape_sdk.testing.triage.IssueCode

import java.util.Collections
import java.util.EnumSet

class HttpsGet(
    config: TestConfig.HttpGet
) : HttpGet(config) {

    override val successResolves: Set<IssueCode> = SUCCESS_RESOLVES

    companion object {
        /**
         * This set mirrors HttpGet's list using the HTTPS variants of the codes. In place of the
         * redirect SSL errors it includes INTERNAL_SSL_ERROR and EXTERNAL_SSL_ERROR, and it keeps
         * the same DNS and service-unavailable codes.
         */
        val SUCCESS_RESOLVES: Set<IssueCode> = Collections.unmodifiableSet(
            EnumSet.of(
                IssueCode.INTERNAL_HTTPS_TIMEOUT,
                IssueCode.INTERNAL_HTTPS_SERVICE_NOT_KNOWN,
                IssueCode.INTERNAL_HTTPS_CONNECTION_ERROR,
                IssueCode.INTERNAL_HTTPS_TOO_MANY_REDIRECTS,
                IssueCode.INTERNAL_HTTPS_STATUS_CODE_ERROR,
                IssueCode.INTERNAL_HTTPS_UNKNOWN_ERROR,
                IssueCode.EXTERNAL_HTTPS_TIMEOUT,
                IssueCode.EXTERNAL_HTTPS_SERVICE_NOT_KNOWN,
                IssueCode.EXTERNAL_HTTPS_CONNECTION_ERROR,
                IssueCode.EXTERNAL_HTTPS_TOO_MANY_REDIRECTS,
                IssueCode.EXTERNAL_HTTPS_STATUS_CODE_ERROR,
                IssueCode.EXTERNAL_HTTPS_UNKNOWN_ERROR,
                IssueCode.INTERNAL_SSL_ERROR,
                IssueCode.EXTERNAL_SSL_ERROR,
                IssueCode.EXTERNAL_SERVICE_DNS_FAILURE,
                IssueCode.INTERNAL_SERVICE_DNS_FAILURE,
                IssueCode.INTERNAL_SERVICE_UNAVAILABLE,
                IssueCode.EXTERNAL_SERVICE_UNAVAILABLE,
                IssueCode.DNS_NO_ANSWERS,
                IssueCode.INTERNAL_HTTPS_GENERIC_ERROR,
                IssueCode.EXTERNAL_HTTPS_GENERIC_ERROR
            )
        )
    }
}
