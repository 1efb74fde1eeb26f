/*
 * Carries one analysis event: a required timestamp with nullable device and Wi-Fi readings stored
 * as text.
 */
package com.cyletra.cape_sdk.models.analysis

import org.threeten.bp.Instant

data class AnalysisEventResult(
	val timestamp: Instant,
	val macAddress: String?,
	val wifiApMac: String?,
	val wifiSsid: String?,
	val wifiChannel: String?,
	val wifiFrequency: String?,
	val wifiRssi: String?,
)
