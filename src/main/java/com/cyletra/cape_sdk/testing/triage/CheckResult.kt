/*
 * Represents one triage finding with its type, severity status, message, issue code, raw output
 * and time, for serialization through Jackson. Callers normally go through newCheck, which turns a
 * Status into its lowercase text and fills the fields it does not take with fixed values, so
 * status is stored as a plain string rather than as the enum.
 */
package com.cyletra.cape_sdk.testing.triage

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import java.util.Locale
import org.threeten.bp.Instant

/**
 * Jackson writes the camelCase properties under snake_case names, e.g. interfaceType as
 * interface_type and compressedRaw as compressed_raw.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class CheckResult(
    private val type: String?,
    private val interfaceType: String?,
    private val status: String,
    private val message: Any,
    private val target: String?,
    val isRootCause: Boolean,
    val issueCode: IssueCode?,
    private val raw: String?,
    var result: LocationRaw? = null,
    private val compressedRaw: String?,
    /**
     * Command related to the issue (if any)
     */
    private val command: String?,

    /**
     *  When the issue was created
     */
    private val time: Instant,

    private val args: Map<String, String>,

    private val canContinue: Boolean

) {
    @Suppress("MemberVisibilityCanBePrivate")
    enum class Status {
        ERROR, INFO, GOOD, WARNING;

        override fun toString(): String {
            // Stores the lowercase name, e.g. WARNING becomes "warning", whatever the device locale.
            return super.toString().lowercase(Locale.ROOT)
        }
    }

    companion object {
        @JvmStatic
        fun newCheck(
            type: String?,
            interfaceType: String?,
            code: IssueCode?,
            message: String,
            raw: String?,
            status: Status,
            isRootCause: Boolean?,
            result: LocationRaw? = null,
            command: String? = null,
            time: Instant? = null
        ): CheckResult {
            // A null isRootCause becomes false and a null time becomes the current instant; target
            // and compressedRaw are always null here, args is empty and canContinue is false.
            return CheckResult(
                type = type,
                interfaceType = interfaceType,
                status = status.toString(),
                message = message,
                target = null,
                isRootCause = isRootCause ?: false,
                issueCode = code,
                raw = raw,
                result = result,
                compressedRaw = null,
                command = command,
                time = time ?: Instant.now(),
                args = emptyMap(),
                canContinue = false
            )
        }
    }
}
