/*
 * Records a triaged issue as an immutable snapshot that moves from CONFIRMED to RESOLVED. The
 * private constructor forces creation through newConfirmed or newResolved, and each of them
 * assigns a fresh random UUID. reconfirm and resolve return new instances that keep the UUID,
 * code, start time and service, so later reports stay tied to one issue. Both need the current
 * status to be CONFIRMED and throw IllegalStateException otherwise.
 */
package com.cyletra.cape_sdk.models

import com.cyletra.cape_sdk.models.extras.IssueExtra
import com.cyletra.cape_sdk.testing.triage.IssueCode
import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import java.util.UUID
import kotlin.jvm.JvmStatic
import org.threeten.bp.Instant

/**
 * Property names are written in snake_case, so issueUid becomes issue_uid; both times use UTC text
 * with milliseconds.
 */
@JsonNaming(value = PropertyNamingStrategy.SnakeCaseStrategy::class)
class Issue private constructor(
    common: BaseModel.Common,
    val code: IssueCode,

    val issueUid: UUID,
    
    @field:JsonFormat(
        timezone = "UTC",
        shape = JsonFormat.Shape.STRING,
        pattern = "yyyy-MM-dd HH:mm:ss.SSS",
    )
    private val startTime: Instant,

    @field:JsonFormat(
        timezone = "UTC",
        shape = JsonFormat.Shape.STRING,
        pattern = "yyyy-MM-dd HH:mm:ss.SSS",
    )
    private val endTime: Instant?,

    val status: Status,
    val service: String? = null,
    extra: IssueExtra?,
    @get:JsonIgnore
    var pcapPerformed: Boolean? = false,
): BaseModel<IssueExtra?>(common, extra) {

    private val dataVersion = "2"

    enum class Status {
        CONFIRMED,
        RESOLVED
    }

    companion object
    {
        @JvmStatic
        fun newConfirmed(
            common: BaseModel.Common,
            code: IssueCode,
            service: String,
            extra: IssueExtra?
        ): Issue {
            // A new confirmed issue starts at the current instant and has no end time until it is
            // resolved.
            return Issue(
                common,
                code,
                issueUid = UUID.randomUUID(),
                startTime = Instant.now(),
                endTime = null,
                status = Status.CONFIRMED,
                service,
                extra
            )
        }


        @JvmStatic
        fun newResolved(
            common: BaseModel.Common,
            code: IssueCode,
            startTime: Instant,
            endTime: Instant,
            service: String?,
            extra: IssueExtra?
        ): Issue {
            // Builds an already finished issue from caller-supplied times; service may be null
            // here, unlike in newConfirmed.
            return Issue(
                common,
                code,
                issueUid = UUID.randomUUID(),
                startTime = startTime,
                endTime = endTime,
                status = Status.RESOLVED,
                service,
                extra
            )
        }
    }

    fun reconfirm(common: BaseModel.Common, extra: IssueExtra): Issue
    {
        check(status == Status.CONFIRMED) {
            "Can only reconfirm a confirmed issue"
        }

        // Passes pcapPerformed along so a repeated confirmation keeps the capture flag; only the
        // common data and extra change.
        return Issue(
            common,
            code,
            issueUid,
            startTime,
            endTime = null,
            Status.CONFIRMED,
            service,
            extra,
            pcapPerformed
        )
    }

    fun resolve(common: BaseModel.Common): Issue
    {
        check(status == Status.CONFIRMED) {
            "Can only resolve a confirmed issue"
        }

        // Stamps the end time now; pcapPerformed is not passed, so the resolved copy takes the
        // default false.
        return Issue(
            common,
            code,
            issueUid,
            startTime,
            endTime = Instant.now(),
            Status.RESOLVED,
            service,
            extra
        )

    }
}
