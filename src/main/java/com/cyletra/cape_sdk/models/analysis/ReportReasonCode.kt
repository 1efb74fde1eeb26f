/*
 * Pairs a reason code with its reason text; both are required non-null strings.
 */
package com.cyletra.cape_sdk.models.analysis

data class ReportReasonCode(
    val code: String,
    val reason: String
)
