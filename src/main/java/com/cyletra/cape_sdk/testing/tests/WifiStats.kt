/*
 * Wraps wifiHelper.fakeMonitoredStats with the common data into a TestResult.WifiStats; a null
 * common throws NullPointerException.
 */
package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.TestResult

internal class WifiStats(private val wifiHelper: WifiHelper) : Test<TestResult.WifiStats>() {
    override fun execute(common: BaseModel.Common?): TestResult.WifiStats {

        val stats = wifiHelper.fakeMonitoredStats
        return TestResult.WifiStats(
            common!!,
            stats,
        )
    }
}
