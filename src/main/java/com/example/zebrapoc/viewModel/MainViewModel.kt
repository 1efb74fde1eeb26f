/*
 * Backs a device status screen that reports the mobile carrier, the current Wi-Fi SSID,
 * device-gateway reachability and the latest app version. The Wi-Fi and connectivity helpers, the
 * gateway client and the repository are all built from the Application when the ViewModel is
 * constructed, and the carrier status is read once at that point. Each of the two network checks
 * sets its StateFlow to Loading, then launches in viewModelScope and replaces Loading with Data or
 * Error. Because they run in viewModelScope, pending checks are cancelled when the ViewModel is
 * cleared. License status is not produced here; it is passed through from the service's LiveData.
 */
package com.example.zebrapoc.viewModel

import android.app.Application
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyletra.cape_sdk.ConnectivityHelper
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.api.helper.ResultWrapper
import com.cyletra.cape_sdk.api.manager.SdkApiManager
import com.cyletra.cape_sdk.clients.DeviceGatewayClient
import com.cyletra.cape_sdk.clients.DeviceGatewayService
import com.cyletra.cape_sdk.enums.EndpointPaths
import com.cyletra.cape_sdk.enums.HttpMethod
import com.cyletra.cape_sdk.models.LicenseState
import com.cyletra.cape_sdk.repositories.CapeSdkApiRepository
import com.cyletra.cape_sdk.utils.signRequest
import com.cyletra.cape_sdk.wfw.WfwService
import com.example.zebrapoc.model.StatusData
import com.example.zebrapoc.model.StatusDataDetail
import com.example.zebrapoc.utils.ViewData
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : ViewModel() {

    private val wifiHelper: WifiHelper = WifiHelper(application)

    private val connectivityHelper = ConnectivityHelper(application)

    private val deviceGateway: DeviceGatewayService = DeviceGatewayClient.buildService(application)
    private val repository: CapeSdkApiRepository = CapeSdkApiRepository(SdkApiManager(deviceGateway))

    /**
     * Observers see whatever the service posts to this LiveData; the ViewModel only exposes it and
     * never writes to it.
     */
    private val _licenseStatus: MutableLiveData<LicenseState> = WfwService.getInstance(application).licenseStatus
    val licenseStatus: LiveData<LicenseState> = _licenseStatus

    private val _apiServiceState: MutableStateFlow<ViewData<Any>> =
        MutableStateFlow(ViewData.Empty())
    val apiServiceState: StateFlow<ViewData<Any>> = _apiServiceState

    private val _appVersionState: MutableStateFlow<ViewData<Any>> =
        MutableStateFlow(ViewData.Empty())
    val appVersionState: StateFlow<ViewData<Any>> = _appVersionState

    /**
     * Read only once, at construction, so a carrier change afterwards is not reflected. A null or
     * empty name sets both flags to false and keeps the name itself, possibly null, as the detail
     * text.
     */
    private val operatorName = connectivityHelper.getNetworkProviderName()
    val operatorStatus = StatusData(
        !operatorName.isNullOrEmpty(),
        mutableListOf(
            StatusDataDetail(operatorName, !operatorName.isNullOrEmpty())
        )
    )

    /**
     * Returns null when permission is missing or the helper throws UnsupportedOperationException.
     * Otherwise both flags mirror whether the Optional holds an SSID; for example, an empty
     * Optional yields StatusData(false, [detail(null, false)]).
     */
    fun retrieveCurrentSsid(hasPermission: Boolean): StatusData? {
        return if (hasPermission) {
            try {
                val ssidData = wifiHelper.currentSSID
                StatusData(
                    ssidData.isPresent,
                        mutableListOf(
                        StatusDataDetail(
                            ssidData.orElse(null),
                            ssidData.isPresent
                        )
                    )
                )
            } catch (e: UnsupportedOperationException) {
                Log.e(TAG, "No Wifi connection info available, not connected to Wifi")
                null
            }
        } else {
            null
        }
    }

    fun checkApiServices(
        deviceAccessToken: String,
        deviceUid: String
    ) {
        // Set before launching, so observers see Loading before any result replaces it.
        _apiServiceState.value = ViewData.Loading()

        val httpMethod = HttpMethod.GET
        val path = EndpointPaths.GET_DEVICE_CONNECTIVITY.path.format(deviceUid)
        // The signature covers the GET method and the path with deviceUid substituted, with null
        // for the last two arguments. It is computed on the calling thread before the coroutine
        // starts.
        val signature = signRequest(deviceAccessToken, httpMethod, path, null, null)

        viewModelScope.launch {

            val resultWrapper = repository.deviceGatewayConnectivity(
                signature = signature,
                deviceUid = deviceUid
            )

            // Only GenericSuccess counts as reachable. GenericError and every other result all
            // become false, so the UI cannot tell failure kinds apart.
            if (resultWrapper is ResultWrapper.GenericSuccess) {
                _apiServiceState.value = ViewData.Data(value = true)
            } else if (resultWrapper is ResultWrapper.GenericError) {
                _apiServiceState.value = ViewData.Data(value = false)
            } else {
                _apiServiceState.value = ViewData.Data(value = false)
            }
        }
    }

    fun retrieveAppLatestVersion() {
        _appVersionState.value = ViewData.Loading()

        viewModelScope.launch {

            val resultWrapper = repository.retrieveAppLatestVersion()

            // A Success puts latestVersionCode into Data. A GenericError passes its error into
            // Error, and any other result becomes Error with a fixed message.
            if (resultWrapper is ResultWrapper.Success) {
                _appVersionState.value = ViewData.Data(value = resultWrapper.value.latestVersionCode)
            } else if (resultWrapper is ResultWrapper.GenericError) {
                Log.e(TAG, "Error: ${resultWrapper.error}")
                _appVersionState.value = ViewData.Error(throwable = resultWrapper.error)
            } else {
                _appVersionState.value = ViewData.Error(throwable = "Network error")
            }
        }
    }

    companion object {
        private const val TAG = "MainViewModel"
    }

}
