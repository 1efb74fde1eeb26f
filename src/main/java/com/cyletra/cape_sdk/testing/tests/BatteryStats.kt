/*
 * Reads five battery readings from the system helper, packs them into one battery stats extra and
 * returns it wrapped in a result with no further checks.
 */
package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.SystemHelper
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.models.extras.MonitoredBatteryStatsExtra

class BatteryStats(
    private val systemHelper: SystemHelper
) : Test<TestResult.BatteryStats>() {

    companion object {
        private const val TAG = "BatteryStats"
    }

    override fun execute(common: BaseModel.Common?): TestResult.BatteryStats {
        val chargePercentage = systemHelper.getChargePercentage()
        val batteryTemperature = systemHelper.getBatteryTemperature()
        val batteryStatus = systemHelper.getBatteryStatus()
        val chargingMethod = systemHelper.getChargingMethod()
        val batteryHealth = systemHelper.getBatteryHealth()
        // The extra takes charging method before status, which differs from the order the values
        // are read in above.
        val systemStats = MonitoredBatteryStatsExtra(
            chargePercentage,
            batteryTemperature,
            chargingMethod,
            batteryStatus,
            batteryHealth
        )
        // Unlike tests that may return null, this always returns a result, but a null common
        // throws here.
        return TestResult.BatteryStats(common!!, systemStats)
    }
}
