package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.RttBssidProvider
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.models.extras.ApScanExtra
import timber.log.Timber

class ApScan(private val wifiHelper: WifiHelper) : Test<TestResult.ApScan>() {

    companion object {
        private const val TAG = "ApScan"
    }

    /**
     * Returns null in two cases: the scan equals the one last reported, or the new scan has no
     * latest timestamp. Callers get a result only for a changed, non-empty scan.
     */
    override fun execute(common: BaseModel.Common?): TestResult.ApScan? {
        if (!checkNewScan()) {
            Timber.tag(TAG).d("No new AP scan available")
            return null
        }
        lastScan?.let { scanResults ->
            val latest = scanResults.latestTimestamp
            if (latest.isPresent) {
                Timber.tag(TAG).i("New AP scan available for %s", latest.get())
                // common must be non-null here, otherwise this throws.
                return TestResult.ApScan(common!!, scanResults)
            }
        }
        Timber.tag(TAG).i("Latest AP scan had no access points")

        // returning null because there are no results to share
        return null
    }

    private var lastScan: ApScanExtra? = null

    /**
     * Reads the new AP scan result and returns true if it's not the same as the
     * last one we ran this test with.
     */
    private fun checkNewScan(): Boolean {
        val apScanResults = wifiHelper.apScanResults
        // Only BSSIDs that reported themselves as 802.11mc responders are kept. A null flag counts
        // as false.
        val wifiResults = wifiHelper.apScanResults
            // Filter the list to get only those APs that responded as 802.11mc
            .aps.filter {
                it.bss.is80211mcResponder == true
            }.map {
                // Extract and return the BSSID for each filtered item
                it.bss.bssid
            }
        RttBssidProvider.addScannedBssidWithRtt(wifiResults)
        // Relies on the equality of ApScanExtra. An equal scan is not stored again and reports no
        // change.
        val change = apScanResults != lastScan
        if (change) {
            lastScan = apScanResults
            return true
        }
        return false
    }
}
