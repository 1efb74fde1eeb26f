/*
 * Holds the latest scanned RTT BSSID list and the floor-map BSSID list, each replaced whole by its
 * setter. It returns the first scanned BSSID that also appears on the floor map.
 */
package com.cyletra.cape_sdk

object RttBssidProvider {

    private var scannedBssidWithRtt: List<String> = emptyList()
    private var floorMapBssid: List<String> = emptyList()


    fun addScannedBssidWithRtt(bssid: List<String>) {
        scannedBssidWithRtt = bssid
    }

    fun addFloorMapBssid(bssid: List<String>) {
        floorMapBssid = bssid
    }

    fun rttBssid(): String? {
        return if (scannedBssidWithRtt.isNotEmpty() && floorMapBssid.isNotEmpty()) {
            scannedBssidWithRtt.intersect(floorMapBssid.toSet()).firstOrNull()
        } else {
            null
        }
    }
}
