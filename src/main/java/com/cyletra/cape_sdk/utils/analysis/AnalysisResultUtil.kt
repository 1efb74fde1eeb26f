/*
 * Turns an AnalysisStat into two event models: a timestamped result with Wi-Fi identity fields,
 * and an extra with the reason, WLAN code, parsed voice metrics and raw event string. Values are
 * read from the stat's key/value paramList by fixed key strings, with unit suffixes stripped
 * before parsing. Code descriptions come from AnalysisUtil.wlanReasonCodes, keyed by the code's
 * string form.
 */
package com.cyletra.cape_sdk.utils.analysis

import com.cyletra.cape_sdk.models.analysis.AnalysisEventResult
import com.cyletra.cape_sdk.models.analysis.AnalysisStat
import com.cyletra.cape_sdk.models.analysis.VoiceMetrics
import com.cyletra.cape_sdk.models.extras.AnalysisEventCode
import com.cyletra.cape_sdk.models.extras.AnalysisEventExtra
import com.cyletra.cape_sdk.models.extras.AnalysisEventReason
import com.cyletra.cape_sdk.utils.DateUtils

internal object AnalysisResultUtil {

  // Analysis parameter keys
  private const val WIFI_QUALITY_KEY = "WiFi Link quality(1-5)"
  private const val AVG_RSSI_KEY = "Avg RSSI"
  private const val AVG_SNR_KEY = "Avg SNR"
  private const val TX_RATE_KEY = "Tx Rate of Max Packets"
  private const val RX_RATE_KEY = "Rx Rate"
  private const val VOIP_MOS_KEY = "VOIP Link Quality(1-5)"
  private const val AVG_LATENCY_KEY = "Avg Voice Latency"
  private const val MAX_JITTER_KEY = "Max Jitter"

  /**
   * Throws NullPointerException when eventDate, timeStamp or the converted instant is null. Each
   * param-backed field takes the first entry with its key, or null when paramList is null or lacks
   * that key.
   */
  fun buildAnalysisResult(analysisStat: AnalysisStat): AnalysisEventResult {
    return run {
      AnalysisEventResult(
        timestamp = DateUtils.convertZebraTimeToInstant(analysisStat.eventDate!!, analysisStat.timeStamp!!)!!,
        macAddress = analysisStat.deviceMac,
        wifiApMac = analysisStat.paramList?.filter { it.key == "BSSID" }?.firstOrNull()?.value,
        wifiSsid = analysisStat.ssid,
        wifiChannel = analysisStat.paramList?.filter { it.key == "CHANNEL" }?.firstOrNull()?.value,
        wifiFrequency = analysisStat.paramList?.filter { it.key == "CHANNEL" }?.firstOrNull()?.value,
        wifiRssi = analysisStat.paramList?.filter { it.key == AVG_RSSI_KEY }?.firstOrNull()?.value
      )
    }
  }

  fun buildAnalysisEventExtra(analysisStat: AnalysisStat): AnalysisEventExtra {

    // Roaming stats never get metrics. paramList may itself be null here, so each read below uses
    // safe calls and yields null.
    val voiceMetrics = if(analysisStat.roaming) null else analysisStat.paramList.let { paramList ->

      val avgRssi = paramList?.firstOrNull{it.key == AVG_RSSI_KEY}?.value?.replace(" dBm", "")?.toDoubleOrNull()

      // Single-value metrics take the first matching entry, drop the unit suffix and parse
      // leniently: "12 dB" gives 12.0, while a missing key or unparsable text gives null.
      val avgSnr = paramList?.firstOrNull{it.key == AVG_SNR_KEY}?.value?.replace(" dB", "")?.toDoubleOrNull()

      // Repeatable keys are averaged: "54 Mbps" and "36 Mbps" give 90 / 2 = 45.0. With no matches,
      // 0.0 divided by size 0 is NaN, which takeUnless turns into null. A null or non-numeric
      // value throws rather than being skipped.
      val avgTxRate = paramList?.filter { it.key == TX_RATE_KEY }?.let { newList ->
        newList.sumOf { it.value!!.replace(" Mbps", "").toDouble() }.div(newList.size).takeUnless { it.isNaN() }
      }

      val avgRxRate = paramList?.filter { it.key == RX_RATE_KEY }?.let { newList ->
        newList.sumOf { it.value!!.replace(" Mbps", "").toDouble() }.div(newList.size).takeUnless { it.isNaN() }
      }

      // No suffix is stripped, so these quality values must already be plain numbers.
      val voipLinkQuality = paramList?.filter { it.key == VOIP_MOS_KEY }?.let { newList ->
        newList.sumOf { it.value!!.toDouble() }.div(newList.size).takeUnless { it.isNaN() }
      }

      val wiFiLinkQuality = paramList?.filter { it.key == WIFI_QUALITY_KEY }?.let { newList ->
        newList.sumOf { it.value!!.toDouble() }.div(newList.size).takeUnless { it.isNaN() }
      }

      val avgLatency = paramList?.firstOrNull{it.key == AVG_LATENCY_KEY}?.value?.replace(" ms", "")?.toDoubleOrNull()

      val maxJitter = paramList?.filter { it.key == MAX_JITTER_KEY }?.let { newList ->
        newList.sumOf { it.value!!.replace("ms", "").toDouble() }.div(newList.size).takeUnless { it.isNaN() }
      }

      when {
        // Metrics exist when any of the first seven values is non-null, and every branch builds
        // the same object. A stat whose only value is maxJitter gets null metrics.
        avgRssi != null -> VoiceMetrics(avgRssi, avgSnr, avgTxRate, avgRxRate, voipLinkQuality, wiFiLinkQuality, avgLatency, maxJitter)
        avgSnr != null -> VoiceMetrics(avgRssi, avgSnr, avgTxRate, avgRxRate, voipLinkQuality, wiFiLinkQuality, avgLatency, maxJitter)
        avgTxRate != null -> VoiceMetrics(avgRssi, avgSnr, avgTxRate, avgRxRate, voipLinkQuality, wiFiLinkQuality, avgLatency, maxJitter)
        avgRxRate != null -> VoiceMetrics(avgRssi, avgSnr, avgTxRate, avgRxRate, voipLinkQuality, wiFiLinkQuality, avgLatency, maxJitter)
        voipLinkQuality != null -> VoiceMetrics(avgRssi, avgSnr, avgTxRate, avgRxRate, voipLinkQuality, wiFiLinkQuality, avgLatency, maxJitter)
        wiFiLinkQuality != null -> VoiceMetrics(avgRssi, avgSnr, avgTxRate, avgRxRate, voipLinkQuality, wiFiLinkQuality, avgLatency, maxJitter)
        avgLatency != null -> VoiceMetrics(avgRssi, avgSnr, avgTxRate, avgRxRate, voipLinkQuality, wiFiLinkQuality, avgLatency, maxJitter)
        else -> null
      }
    }

    // Only the first reason code is reported, and its description is null when the code has no
    // entry in the lookup map.
    fun getReason() = if (analysisStat.reasonsCodes.isNullOrEmpty()) null else
      AnalysisEventReason(analysisStat.reasonsCodes!![0].reasonCode, AnalysisUtil.wlanReasonCodes["${analysisStat.reasonsCodes!![0].reasonCode}"])

    // wlanCode is always set, even when its description lookup misses.
    return AnalysisEventExtra(
      reason = getReason(),
      wlanCode = AnalysisEventCode(analysisStat.wlanCode, AnalysisUtil.wlanReasonCodes["${analysisStat.wlanCode}"]),
      metrics = voiceMetrics,
      raw = analysisStat.eventString
    )
  }
}
