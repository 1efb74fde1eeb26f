/*
 * Builds one flat snake_case JSON record for a subclass. The context and settings fields are
 * unwrapped into the top level, next to a random uid, a UTC timestamp, and a typed extra payload
 * written under json_extra by Jackson.JsonStringSerializer. Callers fill a Common once and pass it
 * with the extra to the public constructor, which spreads it into the private one.
 */
package com.cyletra.cape_sdk.models

import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.utils.coderevision.CodeRevisionHelper
import com.fasterxml.jackson.annotation.JsonFormat
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonUnwrapped
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.fasterxml.jackson.databind.annotation.JsonSerialize

import java.util.UUID

import org.threeten.bp.Instant

/**
 * NON_NULL drops null properties from the output, so a null codeRevision, configMetadata or
 * deviceMacAddress leaves no key.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Suppress("unused")
abstract class BaseModel<T> private constructor(
    @field:JsonUnwrapped
    val context: Context,
    @field:JsonUnwrapped
    private val settings: Settings,
    private val operator: String,
    private val codeRevision: String? = CodeRevisionHelper.codeRevision,
    @field:JsonProperty("json_extra")
    @field:JsonSerialize(using = Jackson.JsonStringSerializer::class)
    val extra: T,
    @field:JsonProperty("global_config_metadata")
    val configMetadata: String?,
    @field:JsonProperty("mac_address")
    val deviceMacAddress: String?
) {

    /**
     * codeRevision is not passed here, so it always takes its default from CodeRevisionHelper.
     */
    constructor(common: Common, extra: T) : this(
        context = common.context,
        settings = common.settings,
        operator = common.operator,
        extra = extra,
        configMetadata = common.configMetadata,
        deviceMacAddress = common.deviceMacAddress
    )

    /**
     * Each instance gets its own fresh random UUID, serialized as uid.
     */
    @JsonProperty("uid")
    private val uuid: UUID = UUID.randomUUID()

    /**
     * The value is set when the object is built and written as text in this pattern in UTC;
     * because it is a var, it can be reassigned before serializing.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss.SSS", shape = JsonFormat.Shape.STRING, timezone = "UTC")
    var timestamp: Instant = Instant.now()

    private var operatorCode: String? = null

    class Common(
        val context: Context,
        val settings: Settings,
        val operator: String,
        var configMetadata: String?,
        var deviceMacAddress: String?
    )

    /**
     * deviceAccessToken is held here but left out of the JSON; client and deviceUid become client
     * and device_uid.
     */
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    class Settings(
        val client: String,
        val deviceUid: String,
        @JsonIgnore
        val deviceAccessToken: String,
    )

}
