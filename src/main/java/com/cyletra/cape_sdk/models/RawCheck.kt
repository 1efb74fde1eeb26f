/*
 * Holds one check's raw text and type, plus result details that can be changed later; the
 * root-cause flag starts true unless set.
 */
package com.cyletra.cape_sdk.models

import com.cyletra.cape_sdk.testing.triage.CheckResult
import org.threeten.bp.Instant

data class RawCheck(
    val raw: String? = null,
    val type: String? = null,
    var isRootCause: Boolean = true,
    var errorMessage: String? = null,
    var status: CheckResult.Status? = null,
    var command: String? = null,
    val time: Instant? = null
)
