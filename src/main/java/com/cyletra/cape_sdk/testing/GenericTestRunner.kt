/*
 * Provides a concrete TestRunner that takes the same ten dependencies and passes them in the same
 * order straight to the TestRunner constructor. Its run override adds no steps and returns
 * whatever TestRunner.run produces for the given common data and test configurations.
 */
package com.cyletra.cape_sdk.testing

import android.content.Context
import com.cyletra.cape_sdk.SystemHelper
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.clients.DeviceGatewayService
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.TestConfig
import com.cyletra.cape_sdk.repositories.ApiRepository
import com.cyletra.uxi.android.RTTLocationProvider

class GenericTestRunner(
    context: Context,
    prefsManager: PreferencesManager,
    wifiHelper: WifiHelper?,
    systemHelper: SystemHelper?,
    deviceUid: String?,
    deviceAccessToken: String?,
    apiRepository: ApiRepository,
    rttLocationProvider: RTTLocationProvider,
    settings: BaseModel.Settings,
    service: DeviceGatewayService
) : TestRunner(
    context, prefsManager, wifiHelper, systemHelper, deviceUid, deviceAccessToken,
    apiRepository, rttLocationProvider, settings, service
) {
    /**
     * The result, the order of tests and the handling of an empty testConfigs list all come from
     * TestRunner.run.
     */
    override fun run(common: BaseModel.Common, testConfigs: List<TestConfig>): RunResult {
        return super.run(common, testConfigs)
    }
}
