/*
 * Models the failures of network diagnostic tests as a tree of error classes. FarshotError is the
 * root, each nested open class is a category with a base code ending in 00, and each leaf inside a
 * category has a code just above that base, an HTTP-style status, a fixed message and in some
 * cases an upload flag of true. An error is built from a cause, which is nullable in some
 * categories, and only that cause's message is kept, as the private detail. The code, status,
 * message, class name and a slug made from the class and its superclass are read through getters
 * when Jackson serializes an instance with snake_case names.
 */
package com.cyletra.cape_sdk.models

import com.cyletra.cape_sdk.utils.Utils
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming
import java.util.Locale

/**
 * Jackson writes each property under its snake_case name, so httpErrorCode appears as
 * http_error_code in the output.
 */
@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
open class FarshotError private constructor(
    private val detail: String?,
    private val command: String? = null,
    private val returncode: Int? = null,
    private val stdout: String? = null,
    private val stderr: String? = null,
) {
    /**
     * This is the only public constructor, and every category below calls it. It keeps just the
     * cause's message as detail, so detail is null when the cause is null or has no message, and
     * the cause object itself is not stored.
     */
    constructor(cause: Throwable?) : this(cause?.message)

    /**
     * Subclasses override code either with a getter or with an initialized property. An
     * initialized override is assigned only after the FarshotError constructor has run. So nothing
     * here may read code, httpErrorCode or message during construction, or it would see 0 or "".
     */
    // Getters with no field of their own: subclasses override them with fields, and Gson, which
    // stores test results, refuses two fields of one name in a class and its superclass.
    @get:JsonProperty
    open val code: Int get() = 0

    /**
     * Category classes leave this at 0, and only leaves set a status. Most leaves use 500;
     * Http.HTTPSchema uses 400 and Http.NotFound uses 404.
     */
    open val httpErrorCode: Int get() = 0

    /**
     * The type is nullable, but the value is false unless a subclass overrides it. Only some
     * leaves in Ping, Telnet and ArpingGateway override it to true, each with an initialized
     * field.
     */
    open val upload: Boolean? get() = false

    /**
     * Unlike code, this property keeps a backing field holding the empty string, which is what
     * FarshotError itself and every category class report. Leaves replace it with a getter that
     * returns fixed text, so the cause's message never appears here and survives only in detail.
     */
    @get:JsonProperty
    open val message: String = ""

    /**
     * The property is private, so only the annotation on its getter puts it into Jackson output.
     * It holds the runtime simple name without the enclosing category, for example "NotFound" for
     * Http.NotFound.
     */
    @get:JsonProperty
    private val type: String
        get() = this.javaClass.simpleName

    // Upper-case "<CATEGORY>_<ERROR>" built from the superclass and class names
    @get:JsonProperty
    private val slug: String
        get() {
            // Because this uses the runtime class rather than FarshotError, each subclass gets its
            // own slug, and Utils.toSnakeCase of its simple name forms the part after the
            // underscore.
            val globalSlug = Utils.toSnakeCase(javaClass.simpleName)
            // An instance of FarshotError itself has Object as its superclass, so its prefix is
            // built from "Object".
            val scopeSlug = Utils.toSnakeCase(javaClass.superclass?.simpleName)
            // The prefix comes from the direct superclass, so a leaf such as Http.NotFound is
            // prefixed from "Http", while an instance of a category class itself is prefixed from
            // "FarshotError". Uppercasing ignores the device locale, so the slug is the same on
            // every device.
            return "${scopeSlug}_$globalSlug".uppercase(Locale.ROOT)
        }

    /**
     * This is the DNS category, with code 1100. Its leaves require a non-null cause and use codes
     * 1101 to 1107, all with status 500. A Dns instance built directly reports status 0 and
     * message "".
     */
    open class Dns(cause: Throwable) : FarshotError(cause) {
        override val code: Int
            get() = 1100

        class Generic(cause: Throwable) : Dns(cause) {
            override val code: Int
                get() = 1101
            override val httpErrorCode: Int = 500
            /**
             * This getter override means every read, Jackson's included, returns the fixed text,
             * while the inherited base field still holds "".
             */
            override val message: String
                get() = "Unspecified error"
        }

        class NonZeroReturnCode(cause: Throwable) : Dns(cause) {
            override val code: Int
                get() = 1102
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Non-zero returncode from commandline utility"
        }

        class DNSLookupFailed(cause: Throwable) : Dns(cause) {
            override val code: Int
                get() = 1103
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "DNS lookup failed"
        }

        class NoReplyFromServer(cause: Throwable) : Dns(cause) {
            override val code: Int
                get() = 1104
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "No reply from server"
        }

        class IpAddress(cause: Throwable) : Dns(cause) {
            override val code: Int
                get() = 1105
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Expected domain name, not ip address"
        }

        class MissingHeader(cause: Throwable) : Dns(cause) {
            override val code: Int
                get() = 1106
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Dig output missing header section"
        }

        class InvalidServerAddress(cause: Throwable) : Dns(cause) {
            override val code: Int
                get() = 1107
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Invalid DNS server address"
        }
    }

    /**
     * This is the HTTP category, with code 1600. Its leaves use codes from 1601 to 1616 and are
     * the only leaves in this tree with a status other than 500.
     */
    open class Http(cause: Throwable) : FarshotError(cause) {
        override val code: Int
            get() = 1600

        /**
         * This leaf takes an Exception rather than a Throwable, so unlike its siblings it can't
         * wrap an Error directly. The type of the cause does not change the reported code or
         * message.
         */
        class Generic(cause: Exception) : Http(cause) {
            override val code: Int
                get() = 1601
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unspecified error"
        }

        class BadResponse(cause: Throwable) : Http(cause) {
            override val code: Int
                get() = 1603
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Error decoding response"
        }

        class NoResponse(cause: Throwable) : Http(cause) {
            override val code: Int
                get() = 1604
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Failed to get response"
        }

        /**
         * From here down, each Http leaf stores code in a field instead of a getter. Once
         * construction finishes, it serializes the same way as the getter-based leaves above.
         */
        class HTTPSchema(cause: Throwable) : Http(cause) {
            override val code = 1605
            /**
             * A status of 400, Bad Request in HTTP, marks this as a fault in the supplied URL
             * rather than a server-side failure.
             */
            override val httpErrorCode: Int = 400
            override val message: String
                get() = "URL schema missing (did you forget \"http://\"?)"
        }

        class NotFound(cause: Throwable) : Http(cause) {
            override val code = 1606
            /**
             * 404 is HTTP's Not Found status, matching this leaf's message.
             */
            override val httpErrorCode: Int = 404
            override val message: String
                get() = "Not found"
        }

        class ConnectionError(cause: Throwable) : Http(cause) {
            override val code = 1607
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Connection error"
        }

        class TooManyRedirects(cause: Throwable) : Http(cause) {
            override val code = 1608
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Too many redirects"
        }

        class HTTPError(cause: Throwable) : Http(cause) {
            override val code = 1609
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Http error"
        }

        class Timeout(cause: Throwable) : Http(cause) {
            override val code: Int = 1610
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Timeout"
        }

        class ServiceNotKnown(cause: Throwable) : Http(cause) {
            override val code: Int = 1611
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Service not known"
        }

        class SSLError(cause: Throwable) : Http(cause) {
            override val code: Int = 1612
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "SSL Error"
        }

        class BadDownload(cause: Throwable) : Http(cause) {
            override val code: Int = 1613
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Downloaded file SHA1 does not match"
        }

        class NotModified(cause: Throwable) : Http(cause) {
            override val code: Int = 1614
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Not modified received"
        }

        class NoContent(cause: Throwable) : Http(cause) {
            override val code: Int = 1615
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "No content received"
        }

        class UnexpectedStatusCode(cause: Throwable) : Http(cause) {
            override val code: Int = 1616
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unexpected status code received"
        }
    }

    /**
     * This is the connectivity-check category, with code 2800. Its nine leaves use codes 2801 to
     * 2809 through getters, all have status 500, and none sets upload.
     */
    open class CheckConnectivity(cause: Throwable) : FarshotError(cause) {
        override val code: Int
            get() = 2800

        class Generic(cause: Throwable) : CheckConnectivity(cause) {
            override val code: Int
                get() = 2801
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unspecified error"
        }

        class UnexpectedStatusCode(cause: Throwable) : CheckConnectivity(cause) {
            override val code: Int
                get() = 2802
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unexpected status code"
        }

        class UnexpectedUrl(cause: Throwable) : CheckConnectivity(cause) {
            override val code: Int
                get() = 2803
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unexpected final URL"
        }

        /**
         * Its simple name, and so its type value, is the same as that of the Timeout leaves in
         * Http, Ping and Telnet. Only the code and the slug's superclass prefix tell them apart.
         */
        class Timeout(cause: Throwable) : CheckConnectivity(cause) {
            override val code: Int
                get() = 2804
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Timeout while loading connectivity check url"
        }

        class ConnectionError(cause: Throwable) : CheckConnectivity(cause) {
            override val code: Int
                get() = 2805
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Connection error"
        }

        class UnexpectedContent(cause: Throwable) : CheckConnectivity(cause) {
            override val code: Int
                get() = 2806
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unexpected final content"
        }

        class NoContent(cause: Throwable) : CheckConnectivity(cause) {
            override val code: Int
                get() = 2807
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "No content"
        }

        class SSLError(cause: Throwable) : CheckConnectivity(cause) {
            override val code: Int
                get() = 2808
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "SSL Error"
        }

        class ServerError(cause: Throwable) : CheckConnectivity(cause) {
            override val code: Int
                get() = 2809
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Server error response"
        }
    }

    /**
     * This is the roaming category, with code 12000. Unlike the DNS, HTTP and connectivity
     * categories, it accepts a null cause, which leaves detail null.
     */
    open class RoamingAnalysis(cause: Throwable?) : FarshotError(cause) {
        override val code: Int
            get() = 12000

        class RoamFailed(cause: Throwable?) : RoamingAnalysis(cause) {
            override val code: Int
                get() = 12001
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Roam failed"
        }

        class RoamWarning(cause: Throwable?) : RoamingAnalysis(cause) {
            override val code: Int
                get() = 12002
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Roam warning"
        }
    }

    /**
     * This is the voice category, with code 13000, and its cause is also nullable. Like the
     * roaming leaves, its two leaves pair a failure (13001) with a warning (13002).
     */
    open class VoiceAnalysis(cause: Throwable?) : FarshotError(cause) {
        override val code: Int
            get() = 13000

        class VoiceCallFailed(cause: Throwable?) : VoiceAnalysis(cause) {
            override val code: Int
                get() = 13001
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Voice call failed"
        }

        class VoiceCallWarning(cause: Throwable?) : VoiceAnalysis(cause) {
            override val code: Int
                get() = 13002
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Voice call warning"
        }
    }

    /**
     * This is the ping category, with code 700, the lowest base code here. Its leaves use codes
     * 701 to 711, every one has status 500, and all accept a null cause.
     */
    open class Ping(cause: Throwable?) : FarshotError(cause) {
        override val code: Int
            get() = 700

        class Generic(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 701
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unspecified error"
            /**
             * This initialized field overrides the nullable base property. Generic, RegexFailure,
             * NonZeroReturnCode and Timeout are the Ping leaves that report true; the other Ping
             * leaves inherit false.
             */
            override val upload = true
        }

        class NoICMPDest(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 702
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "ICMP Ping test requires a destination"
        }

        class NoTCPDest(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 703
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "TCP Ping test requires a destination"
        }

        class NoTCPPort(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 704
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "TCP Ping test requires a port"
        }

        class RegexFailure(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 705
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Regex failed"
            override val upload = true
        }

        /**
         * This leaf has the same name as Dns.NonZeroReturnCode, but that one keeps upload false
         * while this one sets it true, and their slugs differ only in the prefix.
         */
        class NonZeroReturnCode(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 706
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Non-zero return code from commandline utility"
            override val upload = true
        }

        class NoPacketsReceived(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 707
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "No packets received - service unavailable"
        }

        class Timeout(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 708
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Ping timed out"
            override val upload = true
        }

        class InvalidResult(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 709
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Ping returned an invalid result"
        }

        class InterfaceAddressMissing(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 710
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unable to guess the output interface"
        }

        class CorruptedDoubleLinkedList(cause: Throwable?) : Ping(cause) {
            override val code: Int
                get() = 711
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Corrupted double-linked list"
        }
    }

    /**
     * This is the Telnet category, with code 3800. Its leaves use codes 3801 to 3807, each with
     * status 500, and only Generic sets upload to true.
     */
    open class Telnet(cause: Throwable?) : FarshotError(cause) {
        override val code: Int
            get() = 3800

        class Generic(cause: Throwable?) : Telnet(cause) {
            override val code: Int
                get() = 3801
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unspecified error"
            override val upload = true
        }

        class AddressRelatedError(cause: Throwable?) : Telnet(cause) {
            override val code: Int
                get() = 3802
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Address related error"
        }

        class EOFError(cause: Throwable?) : Telnet(cause) {
            override val code: Int
                get() = 3803
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "EOF Error: Connection is closed and no cooked data is available"
        }

        class GenericNetworkError(cause: Throwable?) : Telnet(cause) {
            override val code: Int
                get() = 3804
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unable to connect to Telnet server"
        }

        class PromptNotFound(cause: Throwable?) : Telnet(cause) {
            override val code: Int
                get() = 3805
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Prompt text not found"
        }

        class Timeout(cause: Throwable?) : Telnet(cause) {
            override val code: Int
                get() = 3806
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Timed out while connecting to Telnet server"
        }

        class InvalidPort(cause: Throwable?) : Telnet(cause) {
            override val code: Int
                get() = 3807
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Port must be an integer"
        }
    }

    /**
     * This is the ARP gateway category, with code 4300 and a nullable cause. Its leaves use codes
     * 4301 to 4303, and only Generic sets upload to true.
     */
    open class ArpingGateway(cause: Throwable?) : FarshotError(cause) {
        override val code: Int
            get() = 4300

        class Generic(cause: Throwable?) : ArpingGateway(cause) {
            override val code: Int
                get() = 4301
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Unspecified error"
            override val upload = true
        }

        /**
         * This leaf requires a non-null cause even though ArpingGateway accepts null. So this leaf
         * and NoRouters can't be built without a cause, while Generic can.
         */
        class Unreachable(cause: Throwable) : ArpingGateway(cause) {
            override val code: Int
                get() = 4302
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "Gateway is unreachable"
        }

        class NoRouters(cause: Throwable) : ArpingGateway(cause) {
            override val code: Int
                get() = 4303
            override val httpErrorCode: Int = 500
            override val message: String
                get() = "No routers in DHCP lease data"
        }
    }
}
