/*
 * Models test configurations read from JSON, where the "type" value picks the class Jackson
 * builds: "telnet", "http_get" and "voice_analysis" map to the nested subclasses, and any other or
 * missing value falls back to the base class. Each subclass repeats all ten shared constructor
 * properties, passes them up to the base, and adds its own fields. HttpGet also turns its
 * protocol, host, port and path into an OkHttp URL and settles its SSL-validation default.
 */
package com.cyletra.cape_sdk.models

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import okhttp3.HttpUrl
import java.util.Locale

/**
 * Snake-case naming matches the explicit JsonProperty names, and null fields are left out when
 * writing. The type id is an existing, visible property, so the same "type" value both picks the
 * subclass and fills the type field, and on writing it comes from that field.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
@JsonTypeInfo(defaultImpl = TestConfig::class, property = "type", use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, visible = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSubTypes(
    JsonSubTypes.Type(name = "telnet", value = TestConfig.Telnet::class),
    JsonSubTypes.Type(name = "http_get", value = TestConfig.HttpGet::class),
    JsonSubTypes.Type(name = "voice_analysis", value = TestConfig.VoiceAnalysis::class)
)
open class TestConfig @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    @JsonProperty("service") val service: String?,
    @JsonProperty("service_category") val serviceCategory: String?,
    @JsonProperty("target") val target: String?,
    @JsonProperty("host") val host: String?,
    @JsonProperty("path") val path: String?,
    @JsonProperty("frequency") val frequency: Int?,
    @JsonProperty("port") val port: Int?,
    @JsonProperty("protocol") val protocol: String?,
    @JsonProperty("size") val size: Int?,
    @JsonProperty("type") val type: String?
){
    /**
     * Built when type is "telnet"; it adds only the prompt text read from "prompt_text".
     */
    class Telnet @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
        @JsonProperty("service") service: String?,
        @JsonProperty("service_category") serviceCategory: String?,
        @JsonProperty("target") target: String?,
        @JsonProperty("host") host: String?,
        @JsonProperty("path") path: String?,
        @JsonProperty("frequency") frequency: Int?,
        @JsonProperty("port") port: Int?,
        @JsonProperty("protocol") protocol: String?,
        @JsonProperty("size") size: Int?,
        @JsonProperty("type") type: String?,
        @JsonProperty("prompt_text") val promptText: String?
    ) : TestConfig(service, serviceCategory, target, host, path, frequency, port, protocol, size, type)

    class HttpGet @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
        @JsonProperty("service") service: String?,
        @JsonProperty("service_category") serviceCategory: String?,
        @JsonProperty("target") target: String?,
        @JsonProperty("host") host: String?,
        @JsonProperty("path") path: String?,
        @JsonProperty("frequency") frequency: Int?,
        @JsonProperty("port") port: Int?,
        @JsonProperty("protocol") protocol: String?,
        @JsonProperty("size") size: Int?,
        @JsonProperty("type") type: String?,
        @JsonProperty("title") val title: String,
        @JsonProperty("error_on_status_code") val errorOnStatusCode: Boolean,
        @JsonProperty("validate_ssl_certificate") private val validateSslCertificate: Boolean?
    ) : TestConfig(service, serviceCategory, target, host, path, frequency, port, protocol, size, type) {
        // Validation is on unless explicitly disabled
        fun validateSslCertificate(): Boolean {
            // A missing or null "validate_ssl_certificate" gives true, so only an explicit false
            // turns validation off.
            return validateSslCertificate == null || validateSslCertificate
        }

        fun isHttps(): Boolean {
            // The check ignores case, so "HTTPS" and "https" both give true, while a null protocol
            // gives false.
            return protocol?.lowercase(Locale.getDefault()) == "https"
        }

        fun buildHttpUrl(): HttpUrl {
            // A null path becomes empty, and one leading slash is dropped, so "/api/status"
            // becomes "api/status", which addPathSegments then splits into two segments.
            var httpPath: String = path ?: ""
            if (httpPath.startsWith("/")) httpPath = httpPath.substring(1)
            // Protocol, host and port must all be set, or the non-null assertions throw; OkHttp's
            // builder also rejects any scheme other than http or https.
            return HttpUrl.Builder().scheme(protocol!!.lowercase(Locale.getDefault()))
                .host(host!!).port(port!!).addPathSegments(httpPath).build()
        }
    }

    /**
     * Built when type is "voice_analysis"; it carries the list of port and protocol entries read
     * from "voice_analysis".
     */
    class VoiceAnalysis @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
        @JsonProperty("service") service: String?,
        @JsonProperty("service_category") serviceCategory: String?,
        @JsonProperty("target") target: String?,
        @JsonProperty("host") host: String?,
        @JsonProperty("path") path: String?,
        @JsonProperty("frequency") frequency: Int?,
        @JsonProperty("port") port: Int?,
        @JsonProperty("protocol") protocol: String?,
        @JsonProperty("size") size: Int?,
        @JsonProperty("type") type: String?,
        @JsonProperty("voice_analysis") val voiceAnalysis: List<PortProtocol>
    ) : TestConfig(service, serviceCategory, target, host, path, frequency, port, protocol, size, type)

}
