package com.cyletra.cape_sdk.models.analysis

/**
 * @param assoccodes  Association response codes
 * @param authcodes Authentication response codes
 * @param deauthcode Deauthentication reason codes
 * @param internalCodes Internal error codes
 * @param icmpCodes ICMP Type and Code
 * @param roamInfoCodes Additional Information on the Cause for Fast or Slow Roaming
 * @param analysisReasonCodes Problem cause analysis result codes
 * @param failureReasonCodes EAP method-specific error details
 */
data class WlanCodes(
    val assoccodes: List<ReportReasonCode>,
    val authcodes: List<ReportReasonCode>,
    val deauthcode: List<ReportReasonCode>,
    val internalCodes: List<ReportReasonCode>,
    val icmpCodes: List<ReportReasonCode>,
    val roamInfoCodes: List<ReportReasonCode>,
    val analysisReasonCodes: List<ReportReasonCode>,
    val failureReasonCodes: List<ReportReasonCode>
)
