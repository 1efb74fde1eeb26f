/*
 * Builds a nested Wi-Fi statistics model from an Android WifiInfo snapshot, with Jackson
 * snake_case naming on the annotated classes. The top-level factory calls the MCS and
 * signal-strength factories. Those factories copy link speed and RSSI into their stats. The sensor
 * version, the by-frequency data and each per-rate detail (index, guard interval, type, bandwidth,
 * spatial streams) are left null.
 */
package com.cyletra.cape_sdk.models.extras

import android.net.wifi.WifiInfo
import android.os.Build

import com.fasterxml.jackson.databind.PropertyNamingStrategy
import com.fasterxml.jackson.databind.annotation.JsonNaming

import kotlin.jvm.JvmStatic

@JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
class MonitoredWifiStatsExtra(
    @Suppress("unused") private val wireguppyVersion: String?,
    @Suppress("unused") private val bySensor: BySensor,
    @Suppress("unused") private val frequency: Int,
    @Suppress("unused") private val byFrequency: ByFrequency?
) {
    companion object {
        @JvmStatic
        fun fakeFromWifiInfo(wifiInfo: WifiInfo) = MonitoredWifiStatsExtra(
            wireguppyVersion = null,
            BySensor(
                BySensor.ModulationAndCodingScheme.fakeFromWifiInfo(wifiInfo),
                BySensor.SignalStrengthIndication.fakeFromWifiInfo(wifiInfo)
            ),
            wifiInfo.frequency,
            byFrequency = null
        )
    }

    class BySensor(
        @Suppress("unused") private val MCS: ModulationAndCodingScheme,
        @Suppress("unused") private val SSI: SignalStrengthIndication
    ) {
        class ModulationAndCodingScheme(
            @Suppress("unused") private val both: Stat,
            @Suppress("unused") private val rx: Stat,
            @Suppress("unused") private val tx: Stat
        ) {
            @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
            class Stat private constructor(
                @Suppress("unused") private val index: Int?,
                @Suppress("unused") private val guardInterval: String?,
                @Suppress("unused") private val type: String?,
                @Suppress("unused") private val bandwidth: Int?,
                @Suppress("unused") private val datarateMbps: Int,
                @Suppress("unused") private val meanDatarateMbps: Float,
                @Suppress("unused") private val spatialStreams: Int?
            ) {
                companion object {
                    /**
                     * The single link speed fills both the current and the mean data rate. For
                     * example, 433 gives datarateMbps 433 and meanDatarateMbps 433.0.
                     */
                    fun fakeFromLinkSpeed(linkSpeed: Int) = Stat(null, null, null, null, linkSpeed, linkSpeed.toFloat(), null)
                }
            }

            companion object {
                fun fakeFromWifiInfo(wifiInfo: WifiInfo): ModulationAndCodingScheme {
                    val both = Stat.fakeFromLinkSpeed(wifiInfo.linkSpeed)
                    val rx: Stat
                    val tx: Stat
                    // WifiInfo exposes separate rx/tx link speeds only from API 29 (Q), so this
                    // guard keeps older devices from calling them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        rx = Stat.fakeFromLinkSpeed(wifiInfo.rxLinkSpeedMbps)
                        tx = Stat.fakeFromLinkSpeed(wifiInfo.txLinkSpeedMbps)
                    } else {
                        // Separate rx/tx speeds are unavailable here, so the combined link speed is reused
                        rx = both
                        tx = both
                    }
                    return ModulationAndCodingScheme(both, rx, tx)
                }
            }
        }

        @JsonNaming(PropertyNamingStrategy.SnakeCaseStrategy::class)
        class SignalStrengthIndication(
            @Suppress("unused") private val meanRssiDbm: Double
        ) {
            companion object {
                /**
                 * The integer RSSI in dBm is widened to Double, so -61 becomes -61.0. That one
                 * sample is stored as the mean.
                 */
                fun fakeFromWifiInfo(wifiInfo: WifiInfo) = SignalStrengthIndication(wifiInfo.rssi.toDouble())
            }
        }
    }

    /**
     * ByFrequency has no fields, and the factory above always passes null for it.
     */
    class ByFrequency
}
