/*
 * Turns Android Wi-Fi scan results into a nested record of access points that can be compared.
 * fromScanResults passes each ScanResult to Ap.fromScanResult. That splits it into a Bss, which
 * holds the network identity and capabilities, and an Occurrence, which holds the signal level and
 * when the AP was seen. Equality passes down from ApScanExtra through Ap to Bss and Occurrence, so
 * two scans are equal only when their AP lists match element by element, in order.
 */
package com.cyletra.cape_sdk.models.extras

import android.net.wifi.ScanResult
import android.os.SystemClock
import com.cyletra.cape_sdk.utils.Jackson
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.util.Locale
import java.util.Optional
import java.util.regex.Matcher
import java.util.regex.Pattern
import java.util.stream.Collectors
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit

/**
 * Extra data for an AP scan.
 */
class ApScanExtra(
    val aps: List<Ap>
) {

    /**
     * Recomputed on every read by taking the maximum of every AP's occurrence time; an empty aps
     * list yields Optional.empty().
     */
    val latestTimestamp: Optional<Instant>
        get() = aps
            .stream()
            .map { ap -> ap.occurrence.timestamp }
            .max(Instant::compareTo)

    /**
     * A class representing an AP.
     */
    class Ap(
        val bss: Bss,
        val occurrence: Occurrence
    ) {
        /**
         * A class representing a BSS (Basic Service Set).
         */
        class Bss(
            val bssid: String,
            private val frequency: Int,
            private val ssid: String,
            private val security: String,
            private val width: String?,
            private val rates: String?,
            val is80211mcResponder: Boolean? = false,
        ) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other == null || javaClass != other.javaClass) return false
                val bss = other as Bss
                // Every field takes part, including the private ones, so two sightings of one
                // BSSID that differ only in security or width are not equal.
                return bssid == bss.bssid
                        && frequency == bss.frequency
                        && ssid == bss.ssid
                        && security == bss.security
                        && width == bss.width
                        && rates == bss.rates
                        && is80211mcResponder == bss.is80211mcResponder
            }

            /**
             * Folds the same fields as equals with the multiply-by-31 scheme, and null nullable
             * fields add 0, so equal objects hash alike.
             */
            override fun hashCode(): Int {
                var result: Int = bssid.hashCode()
                result = 31 * result + frequency
                result = 31 * result + ssid.hashCode()
                result = 31 * result + security.hashCode()
                result = 31 * result + (width?.hashCode() ?: 0)
                result = 31 * result + (rates?.hashCode() ?: 0)
                result = 31 * result + (is80211mcResponder?.hashCode() ?: 0)
                return result
            }

            companion object {

                /**
                 * The quantifier is non-greedy, so each match stops at the first closing bracket
                 * and group 1 holds the text inside one pair of brackets.
                 */
                private val CAPABILITIES_PATTERN: Pattern = Pattern.compile("\\[(.*?)\\]")

                /**
                 * Convert a ScanResult object to a Bss object.
                 *
                 * @param scanResult the ScanResult object.
                 * @return the Bss object.
                 */
                fun fromScanResult(scanResult: ScanResult): Bss {
                    // rates is always null from this factory, and width is null for any channel
                    // width that channelWidthToWidth does not map.
                    return Bss(
                        bssid = scanResult.BSSID,
                        frequency = scanResult.frequency,
                        ssid = scanResult.SSID,
                        security = capabilitiesToSecurity(scanResult.capabilities),
                        width = channelWidthToWidth(scanResult.channelWidth),
                        rates = null,
                        is80211mcResponder = scanResult.is80211mcResponder()
                    )
                }

                /**
                 * Only the first bracketed group is examined. For "[WPA2-PSK-CCMP][ESS]" that
                 * group lowercases to "wpa2-psk-ccmp", which contains "wpa" and "psk", so the
                 * result is "wpa-psk". A group such as "wep", a group with "wpa" but neither "psk"
                 * nor "eap", or a string with no brackets all give "open".
                 */
                private fun capabilitiesToSecurity(capabilities: String): String {
                    val matcher: Matcher = CAPABILITIES_PATTERN.matcher(capabilities)
                    if (matcher.find()) {
                        val group = matcher.group(1)?.lowercase(Locale.getDefault())
                        if (group != null) {
                            // psk is tested before eap, so a group that contains both maps to
                            // "wpa-psk".
                            if (group.contains("wpa")) {
                                if (group.contains("psk")) {
                                    return "wpa-psk"
                                } else if (group.contains("eap")) {
                                    return "wpa-eap"
                                }
                            }
                        }
                    }
                    return "open"
                }

                /**
                 * Maps the ScanResult width constants to their megahertz labels, with 80+80 kept
                 * as one combined label; any other value becomes null.
                 */
                private fun channelWidthToWidth(channelWidth: Int): String? {
                    return when (channelWidth) {
                        ScanResult.CHANNEL_WIDTH_20MHZ -> "20"
                        ScanResult.CHANNEL_WIDTH_40MHZ -> "40"
                        ScanResult.CHANNEL_WIDTH_80MHZ -> "80"
                        ScanResult.CHANNEL_WIDTH_160MHZ -> "160"
                        ScanResult.CHANNEL_WIDTH_80MHZ_PLUS_MHZ -> "80+80"
                        else -> null
                    }
                }
            }
        }

        /**
         * A class representing an occurrence of an AP.
         */
        class Occurrence(
            private val rssi: Int,
            @field:JsonSerialize(using = Jackson.EpochSecondsInstantSerializer::class)
            val timestamp: Instant
        ) {
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (other == null || javaClass != other.javaClass) return false
                val that = other as Occurrence
                // Times are compared only to the whole second, so two sightings with the same rssi
                // that are 300 ms apart within one epoch second are equal.
                return rssi == that.rssi && secondsEqual(timestamp, that.timestamp)
            }

            private fun secondsEqual(i1: Instant, i2: Instant): Boolean {
                return i1.epochSecond == i2.epochSecond
            }

            /**
             * Hashes the epoch second instead of the full Instant, which keeps hashCode consistent
             * with the second-level comparison in equals.
             */
            override fun hashCode(): Int {
                var result = rssi
                result = 31 * result + timestamp.epochSecond.hashCode()
                return result
            }

            companion object {

                /**
                 * Convert a ScanResult object to an Occurrence object.
                 *
                 * @param scanResult the ScanResult object.
                 * @return the Occurrence object.
                 */
                fun fromScanResult(scanResult: ScanResult): Occurrence {
                    return Occurrence(scanResult.level, timestampToInstant(scanResult.timestamp))
                }

                /**
                 * ScanResult.timestamp counts microseconds since boot. The boot moment is taken as
                 * now minus elapsedRealtime milliseconds, and the timestamp is added to it. With
                 * now at epoch 1000 s, 600,000 ms since boot and a timestamp of 500,000,000 µs,
                 * boot is at 400 s and the result is 900 s.
                 */
                private fun timestampToInstant(timestamp: Long): Instant {
                    return Instant.now()
                        .minusMillis(SystemClock.elapsedRealtime())
                        .plus(timestamp, ChronoUnit.MICROS)
                }
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || javaClass != other.javaClass) return false
            val ap = other as Ap
            return bss == ap.bss && occurrence == ap.occurrence
        }

        override fun hashCode(): Int {
            var result = bss.hashCode()
            result = 31 * result + occurrence.hashCode()
            return result
        }

        companion object {
            /**
             * Convert a ScanResult object to an Ap object.
             *
             * @param scanResult the ScanResult object.
             * @return the Ap object.
             */
            fun fromScanResult(scanResult: ScanResult): Ap = Ap(
                bss = Bss.fromScanResult(scanResult),
                occurrence = Occurrence.fromScanResult(scanResult)
            )
        }
    }

    /**
     * List equality depends on order and calls Ap.equals on each element, so the same APs in a
     * different order are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as ApScanExtra
        return aps == that.aps
    }

    override fun hashCode(): Int {
        return aps.hashCode()
    }

    companion object {
        /**
         * Convert a list of ScanResult objects to an ApScanExtra object.
         *
         * @param scanResults the list of ScanResult objects.
         * @return the ApScanExtra object.
         */
        @JvmStatic
        fun fromScanResults(scanResults: List<ScanResult>): ApScanExtra {
            // Makes one Ap for each ScanResult, in input order; duplicates are kept, and an empty
            // list gives an ApScanExtra with no APs.
            return ApScanExtra(scanResults
                .stream()
                .map { scanResult -> Ap.fromScanResult(scanResult) }
                .collect(Collectors.toList()))
        }
    }
}
