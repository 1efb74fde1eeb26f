/*
 * Jackson model of a device configuration: one required Global block, Ethernet entries keyed by
 * string, and optional Wifi entries keyed by string, with nested types that mirror the JSON tree.
 * Every constructor is a property-mode @JsonCreator, so objects are built from named JSON fields
 * and never mutated afterwards. checksum() serializes the whole object with Jackson.toJsonPython,
 * hashes that text with SHA-256 and caches the hex string. Any field added to these types
 * therefore changes the checksum once it appears in the serialized JSON.
 */
package com.cyletra.cape_sdk.models

import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.utils.extensions.toHex
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonNaming
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import org.threeten.bp.Instant

/**
 * Null properties are left out when serialized, so a config without wifi has no "wifi" key at all,
 * and that also holds for the text that is hashed.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class DeviceConfig @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
    @JsonProperty("global") val global: Global,
    @JsonProperty("ethernet") val ethernet: Map<String, Ethernet>,
    @JsonProperty("wifi") val wifi: Map<String, Wifi>?
) {

    class Ethernet {
    }

    @JsonIgnore
    private var checksum: String? = null

    /**
     * Computes the SHA-256 checksum of this configuration's JSON representation,
     * serialized with Python-compatible JSON. The result is cached after the first call.
     *
     * @return Hexadecimal SHA-256 hash string
     * @see Jackson.toJsonPython
     */
    fun checksum(): String? {
        // The first call computes the value. computeChecksum never returns null, so later calls
        // skip this branch.
        if (checksum == null) {
            checksum = computeChecksum()
        }
        return checksum
    }

    /**
     * Computes the SHA-256 checksum of this configuration.
     *
     * Uses Python-compatible JSON serialization via [Jackson.toJsonPython].
     *
     * @return Hexadecimal SHA-256 hash
     */
    private fun computeChecksum(): String {
        // The text comes from the Python-compatible serializer rather than the default writer, so
        // the bytes hashed here follow that serializer's formatting.
        val json: String? = Jackson.toJsonPython(this)
        val digest: MessageDigest
        try {
            digest = MessageDigest.getInstance("SHA-256")
        } catch (e: NoSuchAlgorithmException) { // Should never happen as SHA-256 is mandatory to implement in all JVMs
            throw RuntimeException(e)
        }
        // If serialization yields null, nothing is fed to the digest, and the result is the
        // SHA-256 of zero bytes instead of an exception.
        if (json != null) {
            digest.update(json.toByteArray(StandardCharsets.UTF_8))
        }
        // digest() finishes the hash and returns 32 bytes, which toHex turns into the returned
        // string.
        return digest.digest().toHex()
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    class Global @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
        @JsonProperty("enableEthernetTesting") val enableEthernetTesting: Boolean?,
        @JsonProperty("enableWifiExplorer") val enableWifiExplorer: Boolean?,
        @field:JsonSerialize(using = Jackson.EpochSecondsInstantSerializer::class)
        @field:JsonDeserialize(using = Jackson.EpochSecondsInstantDeserializer::class)
        @JsonProperty("enableWifiExplorerUntil") val enableWifiExplorerUntil: Instant?,
        @JsonProperty("pcapEnabled") val pcapEnabled: Boolean?,
        @JsonProperty("pcapMode") val pcapMode: String?,
        @JsonProperty("disable_voice_analysis") val disableVoiceAnalysis: Boolean = false,
        @JsonProperty("disable_roam_analysis") val disableRoamingAnalysis: Boolean = false,
        @JsonProperty("features") val features: Features?,
        @JsonProperty("secondaryMacAddresses") val secondaryMacAddresses: MacAddressRange?,
        @JsonProperty("config_metadata") val configMetadata: String?,
    ) {

        /**
         * Both ends are plain optional strings; no format or ordering check is made on them here.
         */
        class MacAddressRange @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
            @JsonProperty("start") val start: String?,
            @JsonProperty("end") val end: String?,
        )
    }

    /**
     * Additional feature flags
     *
     * @param customCycleDelay Cycle delay time in seconds
     */
    @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
    class Features @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
        @JsonProperty("android_custom_cycle_delay_seconds") val customCycleDelay: Long?,
        @JsonProperty("android_enable_pcap") val isPcapEnabled: Boolean? = false,
        @JsonProperty("android_disable_wakelock") val isWakeLockDisabled: Boolean? = false,
        @JsonProperty("debug_mode") val debugMode: Boolean = false,
    )

    /**
     * @property ssid only a single SSID is supported
     */
    class Wifi @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
        @JsonProperty("portal") val portal: Portal?,
        @JsonProperty("ssid") val ssid: Ssid,
        @JsonProperty("dns") val dns: Dns? = Dns(),
        @JsonProperty("tests") private val tests: List<TestConfig>
    ) {
        /**
         * Read-only view over the private tests list. Each access wraps the same backing list, so
         * callers cannot add or remove entries through it.
         */
        val testConfigs: List<TestConfig>
            get() = Collections.unmodifiableList(tests)

        /**
         * config, name and uid are non-null Kotlin parameters, so a portal whose JSON lacks them
         * fails construction instead of holding null.
         */
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
        class Portal @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
            @JsonProperty("config") val config: Config,
            @JsonProperty("config_type") val configType: String?,
            @JsonProperty("id") val id: Int?,
            @JsonProperty("name") val name: String,
            @JsonProperty("uid") val uid: String
        ) {

            // type and the ssids list are required, while the texts, URL and login request may be
            // null.
            @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
            class Config @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
                @JsonProperty("landing_success_text") val landingSuccessText: String?,
                @JsonProperty("landing_url") val landingUrl: String?,
                @JsonProperty("login_request") val loginRequest: LoginRequest?,
                @JsonProperty("login_success_text") val loginSuccessText: String?,
                @JsonProperty("logout_success_text") val logoutSuccessText: String?,
                @JsonProperty("logout_supported") val logoutSupported: Boolean?,
                @JsonProperty("mac_address_format") val macAddressFormat: String?,
                @JsonProperty("ssids") private val ssidList: List<String>,
                @JsonProperty("type") val type: String
            ) {
                /**
                 * Exposes the private ssid list read-only, the same way testConfigs does for
                 * tests.
                 */
                val ssids: List<String>
                    get() = Collections.unmodifiableList(ssidList)

                /**
                 * Only url is required. data, method and params are kept as raw strings with no
                 * parsing here.
                 */
                class LoginRequest @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
                    @JsonProperty("data") val data: String?,
                    @JsonProperty("method") val method: String?,
                    @JsonProperty("params") val params: String?,
                    @JsonProperty("url") val url: String
                )
            }
        }

        /**
         * Every field is optional, and null ones are omitted on output.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
        class Ssid @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
            @JsonProperty("hidden") val hidden: Boolean?,
            @JsonProperty("name") val name: String?,
            @JsonProperty("name_unicode") val nameUnicode: String?,
            @JsonProperty("secrets") val secrets: String?,
            @JsonProperty("security") val security: String?
        )

        /**
         * The defaults give a lookup domain and EDNS left enabled whenever Dns is built without
         * arguments, as in Wifi's default for dns.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
        class Dns @JsonCreator(mode = JsonCreator.Mode.PROPERTIES) constructor(
            @JsonProperty("lookup_domain") val lookupDomain: String? = "lookup.example",
            @JsonProperty("disable_edns") val disableEdns: Boolean? = false,
        )
    }

}
