/*
 * Runs one monitoring cycle on a Wi-Fi device. It fetches the device config with a signed request,
 * reuses the cached config on a 304, and picks the Wi-Fi entry that matches the connected SSID. It
 * then runs the tests through a runner chosen for the hardware, uploads results and issues in
 * chunks, and sends a status event. initialize must be called before run, because settings is
 * lateinit and runner starts null. The config JSON, its hash, per-SSID auto-config timestamps and
 * feature flags live in PreferencesManager and carry over between cycles.
 */
package com.cyletra.cape_sdk

import android.content.Context
import com.cyletra.cape_sdk.api.helper.ResultWrapper
import com.cyletra.cape_sdk.clients.DeviceGatewayService
import com.cyletra.cape_sdk.data.DeviceConfigData
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.enums.ApiResponseCodes
import com.cyletra.cape_sdk.enums.EndpointPaths
import com.cyletra.cape_sdk.enums.HttpMethod
import com.cyletra.cape_sdk.enums.UploadStatus
import com.cyletra.cape_sdk.event.EventBuilder
import com.cyletra.cape_sdk.event.EventUploader
import com.cyletra.cape_sdk.models.AutoConfigRequest
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.DeviceConfig
import com.cyletra.cape_sdk.models.Issue
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.repositories.ApiRepository
import com.cyletra.cape_sdk.testing.GenericTestRunner
import com.cyletra.cape_sdk.testing.TestRunner
import com.cyletra.cape_sdk.testing.TestStore
import com.cyletra.cape_sdk.testing.ZebraTestRunner
import com.cyletra.cape_sdk.utils.Http
import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.utils.checksum
import com.cyletra.cape_sdk.utils.extensions.isZebraDevice
import com.cyletra.cape_sdk.utils.extensions.orFalse
import com.cyletra.cape_sdk.utils.signRequest
import com.cyletra.cape_sdk.wfw.PacketCaptureReader
import com.cyletra.uxi.android.RTTLocationProvider
import io.sentry.Sentry
import java.io.IOException
import java.util.Optional
import kotlinx.coroutines.runBlocking
import org.threeten.bp.Instant
import retrofit2.Response
import timber.log.Timber

/**
 * Each call to run performs one whole cycle on the calling thread, blocking on every network call
 * through execute or runBlocking.
 */
class CycleRunner
constructor(
    private val context: Context,
    private val service: DeviceGatewayService,
    private val connHelper: ConnectivityHelper,
    private val wifiHelper: WifiHelper,
    private val systemHelper: SystemHelper,
    private val prefsManager: PreferencesManager,
    private val apiRepository: ApiRepository,
    private val rttLocationProvider: RTTLocationProvider
) : Runnable {

    // Set only by initialize; run dereferences it with !!, so a cycle cannot run before
    // initialize.
    private var runner: TestRunner? = null
    private lateinit var settings: BaseModel.Settings
    // Used only at the very end of a completed cycle, to delete old capture files.
    private val pcapReader: PacketCaptureReader = PacketCaptureReader(context, "zebra")

    // Stores the settings and builds the runner for the hardware; both runner types get the same
    // arguments. Calling it again replaces both the settings and the runner.
    fun initialize(settings: BaseModel.Settings) {
        this.settings = settings
        //zebra generic: distinguish Zebra hardware
        runner = if (context.isZebraDevice()) {
            ZebraTestRunner(
                context, prefsManager, wifiHelper,
                systemHelper, settings.deviceUid,
                settings.deviceAccessToken,apiRepository,rttLocationProvider,
                settings,service
            )
        } else {
            GenericTestRunner(
                context, prefsManager, wifiHelper,
                systemHelper, settings.deviceUid,
                settings.deviceAccessToken,apiRepository,rttLocationProvider,
                settings,service
            )
        }
    }

    override fun run() {
        Timber.tag(LOG_TAG).d("Cycle starting...")

        // Called before any early return, so it runs on every cycle, including ones skipped for a
        // missing SSID or config.
        EventBuilder.buildDeviceEvent()
        val currentSSID: Optional<String> = wifiHelper.currentSSID
        if (!currentSSID.isPresent) {
            Timber.tag(LOG_TAG).w("Not able to get currently connected SSID. Skipping cycle...")
            return
        }

        val ssid = currentSSID.get()
        // The pair is (body, notModified). A 200 with a body gives (config, false), a 304 gives
        // (empty, true), and a 204 or an IOException gives (empty, false).
        val pair = fetchConfig(prefsManager.getConfigHash())
        var config: DeviceConfig?
        val optionalDeviceConfig = pair.first

        // A failed fetch or a 204 leaves this empty, so the cycle ends after an auto-config
        // attempt. A 304 goes on with the cached config.
        if(!optionalDeviceConfig.isPresent && !pair.second){
            //auto config network:
            autoConfigNetwork(ssid)
            return
        }
        else {
            // Not modified: the config cached by the last full fetch is read.
            if(pair.second){
                // Reads the JSON that fetchConfig stored on the last response that had a body; a
                // null result is caught by the check below.
                config = Jackson.fromJson(prefsManager.getConfig(),DeviceConfig::class.java)
            }else{
                config = if(optionalDeviceConfig.isPresent){
                    optionalDeviceConfig.get()
                }else{
                    Timber.tag(LOG_TAG)
                        .w("Not able to fetch device config. Skipping cycle...")
                    return
                }
            }
        }
        if (config == null) {
            return
        }

        //sync roaming and voice analysis features with the config
        // Runs before the SSID lookup, so the analysis flags follow the config even when this SSID
        // has no entry.
        AnalysisHelper.getInstance(context = context).syncAnalysisFeatures(
            config.global.disableRoamingAnalysis,
            config.global.disableVoiceAnalysis
        )
        // Returns null when the config has no wifi map, and empty when no entry matches; both
        // cases fall back to auto-config.
        val ssidKeyWfwConfig = findWifiConfigForSsid(config, ssid)
        if (ssidKeyWfwConfig == null || !ssidKeyWfwConfig.isPresent()) {
            //auto config network:
            autoConfigNetwork(ssid)
            return
        }

        val kv = ssidKeyWfwConfig.get()
        val ssidKey = kv.key
        Timber.tag(LOG_TAG).d("Found SSID key '%s' for SSID '%s'", ssidKey, ssid)
        val wifiConfig: DeviceConfig.Wifi = kv.value

        val configMetadata = getConfigMetadata(config)

        // Save lookup domain and EDNS setting to preferences
        prefsManager.saveLookUpDomain(wifiConfig.dns!!.lookupDomain!!)

        prefsManager.disableEdns(wifiConfig.dns!!.disableEdns!!)

        // assemble context & common for all tests
        val ifaceFields: com.cyletra.cape_sdk.models.Context.InterfaceFields = wifiHelper.interfaceFields
        val dhcpFields: com.cyletra.cape_sdk.models.Context.DhcpFields = wifiHelper.dhcpFields
        val wifiFields = wifiHelper.wifiFields
        val androidContext = systemHelper.getAndroidContext()
        // Tests get the matched SSID key from the config as their identifier, not the raw SSID
        // string.
        val testContext = com.cyletra.cape_sdk.models.Context(ifaceFields, ssidKey, dhcpFields, wifiFields, androidContext)

        val operator = connHelper.getOperator()

        val mac = prefsManager.getDeviceMacAddress()
        //zebra generic: create common data
        val common = BaseModel.Common(testContext, settings, operator!!, configMetadata, mac)

        // run the configured tests
        val run = runner!!.run(common, wifiConfig.testConfigs)
        val testResults = run.testResults
        if (testResults.isNotEmpty()) {
            Timber.tag(LOG_TAG).d("Test results to upload: %s", Jackson.toJsonPretty(testResults))
            uploadTestResults(testResults)
        } else {
            Timber.tag(LOG_TAG).d("No test results to upload")
        }
        val issues = run.issues
        if (issues.isNotEmpty()) {
            Timber.tag(LOG_TAG).d("Issues to upload: %s", Jackson.toJsonPretty(issues))
            uploadIssues(issues)
        } else {
            Timber.tag(LOG_TAG).d("No issues to upload")
        }

        // The status event is built only after both uploads have been attempted, and it carries
        // the same config metadata.
        val event = AnalysisHelper.getInstance(context).createWfwStatusEvent(
            configMetadata
        )
        EventUploader.addEvent(event)
        EventUploader.uploadEvent(service,settings)
        // Last sync time is saved only when a cycle reaches this point; every early return above
        // leaves it unchanged.
        prefsManager.saveLastSyncTime(System.currentTimeMillis())
        pcapReader.deleteOldPcapFiles()
    }

    // Throttles auto-config requests per SSID using the stored epoch-second timestamp. With
    // AUTO_CONFIG_FETCH_INTERVAL at 900 s, a check 600 s ago gives 600 <= 900 and returns false
    // with no request. A check 1000 s ago, or a stored value of null or 0, sends the request. The
    // timestamp is saved only on success with a non-null uid, so a failed attempt is retried on
    // the next cycle.
    private fun autoConfigNetwork(ssid:String) : Boolean{
        val lastChecked = prefsManager.networkAutoConfigLastChecked(ssid)
        if(lastChecked != null){
            val nextCheckDelay = Instant.now().epochSecond - lastChecked
            if(lastChecked > 0 && nextCheckDelay <= AUTO_CONFIG_FETCH_INTERVAL)
                return false
        }
        val request = AutoConfigRequest(ssid, wifiHelper.hidden)
        val signature = signRequest(
            settings.deviceAccessToken,
            HttpMethod.POST,
            String.format(EndpointPaths.NETWORK_AUTO_CONFIG.path,settings.deviceUid),
            null,
            Jackson.toJson(request),
        )
        // The repository call is suspending; runBlocking blocks this thread until it completes.
        val result = runBlocking {
            apiRepository.autoConfigNetwork(signature,settings.deviceUid,request)
        }
        when (result) {
            is ResultWrapper.Success -> {
                if(result.value.uid != null){
                    prefsManager.saveNetworkAutoConfigLastChecked(ssid)
                    return true
                }
                return false
            }
            else -> return false
        }
    }

    // Sends the stored hash with the GET. When the response has a body, this method refreshes
    // every cached value derived from the config. An IOException is logged, sent to Sentry, and
    // returns (empty, false).
    private fun fetchConfig(configHash: String?): Pair<Optional<DeviceConfig>, Boolean> {
        var configNotModified=false
        val resp: Response<DeviceConfig>
        try {
            val signature = signRequest(
                settings.deviceAccessToken,
                HttpMethod.GET,
                String.format(EndpointPaths.GET_DEVICE_CONFIG.path,settings.deviceUid),
                null
            )
            resp = service.getConfig(signature,2, configHash,settings.deviceUid).execute()
            Http.raiseForStatus(resp)
        } catch (e: IOException) {
            Timber.tag(LOG_TAG).w(e, "Failed to fetch device config")
            Sentry.capture(e)
            return Pair(Optional.empty(), false)
        }
        // The body is present only on a successful response with content, so 204 and 304 fall
        // through to the branches below.
        val responseBody = Optional.ofNullable(resp.body())
        if (responseBody.isPresent) {
            //called to cache the current config pulled from server and be able to retrieve it if no updates from back-end
            val configJson = Jackson.toJson(responseBody.get())
            configJson?.let { prefsManager.saveConfig(it) }
            //save the checksum of the current config
            prefsManager.saveConfigHash(Jackson.toJsonPython (responseBody.get())!!.checksum())
            //save custom cycle delay and feature flags
            responseBody.get().global.features?.let {
                // The cycle delay is saved only when the server sends one; otherwise the earlier
                // saved value is kept.
                it.customCycleDelay?.let { it1 -> prefsManager.saveCycleDelay(it1) }
                // A null isWakeLockDisabled counts as false, so the wake lock feature is saved as
                // enabled.
                prefsManager.saveWakeLockFeature(!it.isWakeLockDisabled.orFalse())
                DeviceConfigData.isDebugModeEnabled = it.debugMode
            }
            DeviceConfigData.configMetadata = responseBody.get().global.configMetadata
            savePcapConfig(responseBody.get())
            Timber.tag(LOG_TAG)
                .d("Fetched device config: %s", Jackson.toJsonPretty(responseBody.get()))
        } else if(resp.code()==204) {
                Timber.tag(LOG_TAG)
                    .w("Received empty device config response. Is the device configured on the dashboard?")
        } else if(resp.code()==ApiResponseCodes.NOT_MODIFIED.code){
            // Tells run to load the cached JSON instead of ending the cycle.
            configNotModified = true
        }

        // The body Optional is returned as is, so it is empty for both 204 and 304.
        return Pair(responseBody, configNotModified)
    }

    // Saves the pcap mode only when the config sets one; a null leaves the earlier saved mode in
    // place.
    private fun savePcapConfig(response: DeviceConfig) {
        response.let { config ->
            config.global.pcapMode?.let { prefsManager.savePcapMode(it) }
        }
    }

    // Splits results into chunks of 10, so 23 results go out as 10, 10 and 3. Each chunk is marked
    // UPLOADING before it is sent. It is removed from the store on a 2xx response and marked
    // NOT_UPLOADED otherwise or on an IOException. A failed chunk does not stop the next one.
    private fun uploadTestResults(testResults: List<TestResult<*>>) {
        // upload in chunks of at most MAX_RECORDS_TO_UPLOAD records
        val partitions = testResults.chunked(MAX_RECORDS_TO_UPLOAD)
        for (chunk in partitions) {
            TestStore.updateTestsUploadStatus(chunk, UploadStatus.UPLOADING)
            try {
                val signature = signRequest(
                    settings.deviceAccessToken,
                    HttpMethod.POST,
                    String.format(EndpointPaths.POST_TEST_RESULTS.path,settings.deviceUid),
                    null,
                    Jackson.toJson(chunk),
                )
                val resp = service.postTestResults(signature,settings.deviceUid, chunk).execute()
                if(resp.isSuccessful){
                    if(resp.code() in 200..300)
                        TestStore.removeTestsFromDb(chunk)
                    else
                        TestStore.updateTestsUploadStatus(chunk, UploadStatus.NOT_UPLOADED)
                }else{
                    TestStore.updateTestsUploadStatus(chunk, UploadStatus.NOT_UPLOADED)
                }
                Http.raiseForStatus(resp)
            } catch (e: IOException) {
                Timber.tag(LOG_TAG).w(e, "Failed to upload test results")
                Sentry.capture(e)
                TestStore.updateTestsUploadStatus(chunk, UploadStatus.NOT_UPLOADED)
            }
        }
    }

    // Uses the same chunking as test results, but keeps no upload status in a store. A chunk that
    // fails with an IOException is logged and sent to Sentry, and the loop moves on to the next
    // chunk.
    private fun uploadIssues(issues: List<Issue>) {
        // upload in chunks of at most MAX_RECORDS_TO_UPLOAD records
        val partitions = issues.chunked(MAX_RECORDS_TO_UPLOAD)
        for (chunk in partitions) {
            try {
                val signature = signRequest(
                    settings.deviceAccessToken,
                    HttpMethod.POST,
                    String.format(EndpointPaths.POST_ISSUES.path,settings.deviceUid),
                    null,
                    Jackson.toJson(chunk),
                )
                val resp = service.postIssues(signature,settings.deviceUid, chunk).execute()
                Http.raiseForStatus(resp)
            } catch (e: IOException) {
                Timber.tag(LOG_TAG).w(e, "Failed to upload issues")
                Sentry.capture(e)
            }
        }
    }

    private fun getConfigMetadata(deviceConfig: DeviceConfig): String? {
        return deviceConfig.global.configMetadata
    }
    
    companion object {
        private const val MAX_RECORDS_TO_UPLOAD = 10
        /**
         * 900 seconds, compared against epoch-second differences in autoConfigNetwork.
         */
        private const val AUTO_CONFIG_FETCH_INTERVAL = 60 * 15
        /**
         * Volatile makes the instance written inside the synchronized block visible to threads
         * that read it without the lock.
         */
        @Volatile
        private var instance: CycleRunner? = null
        private const val LOG_TAG = "CYCLE_RUNNER"
        /**
         * Matches an entry when either its nameUnicode or its name equals the SSID. If several
         * entries match, the first in the map's iteration order wins.
         */
        private fun findWifiConfigForSsid(
            deviceConfig: DeviceConfig,
            ssid: String
        ): Optional<Map.Entry<String, DeviceConfig.Wifi>>? {
            return deviceConfig.wifi?.entries?.stream()
                ?.filter { stringWifiEntry: Map.Entry<String, DeviceConfig.Wifi> ->
                    stringWifiEntry.value.ssid.nameUnicode == ssid || stringWifiEntry.value.ssid.name == ssid
                }
                ?.findFirst()
        }

        /**
         * Double-checked locking creates one shared instance. The arguments are used only by the
         * first call that creates it; later calls return that instance and ignore them.
         */
        fun getInstance(
            context: Context,
            service: DeviceGatewayService,
            connHelper: ConnectivityHelper,
            wifiHelper: WifiHelper,
            systemHelper: SystemHelper,
            prefsManager: PreferencesManager,
            apiRepository: ApiRepository,
            rttLocationProvider: RTTLocationProvider
        ): CycleRunner {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) instance = CycleRunner(
                        context,
                        service,
                        connHelper,
                        wifiHelper,
                        systemHelper,
                        prefsManager,
                        apiRepository,
                        rttLocationProvider
                    )
                }
            }
            return instance!!
        }
    }
}
