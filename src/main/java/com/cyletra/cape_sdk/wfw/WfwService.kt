/*
 * Binds to the Zebra WFW support service on Zebra devices, checks and activates its license, and
 * publishes the license state through LiveData. startWfwService starts a bind in bindingScope and
 * retries it if binding fails. When the service connects, it stores the service and manager and
 * saves the device MAC address. It then does two things in parallel: licenseScope polls the
 * license status, while checkLicenseStatus either registers an expiry listener or polls for the
 * manager with rebootRegister. Both paths end in activateLicense, which activates the license and
 * starts voice analysis. The initializing flag and the count field coordinate retries across these
 * calls.
 */
package com.cyletra.cape_sdk.wfw

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import androidx.lifecycle.MutableLiveData
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.models.LicenseState
import com.cyletra.cape_sdk.utils.analysis.voice.VoiceAnalysisManager
import com.cyletra.cape_sdk.utils.extensions.isMacAddress
import com.cyletra.cape_sdk.utils.extensions.isZebraDevice
import com.zebra.wfwsupportlib.event.IWFWEvent
import com.zebra.wfwsupportlib.event.IWFWEventListener
import com.zebra.wfwsupportlib.manager.IWFWSupportManager
import com.zebra.wfwsupportlib.service.IWFWWifiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

class WfwService(private val context: Context) {
    // WFWManager API references
    var wfwManager: IWFWSupportManager? = null
    var wfwWifiService: IWFWWifiService? = null

    /**
     * Holds the persisted device MAC address that saveMacAddress reads, writes and clears.
     */
    private val prefManager: PreferencesManager = AppPreferencesManager.getInstance(context)

    /**
     * Starts as Loading and is later set to LicenseFound or NoLicenseFound. postValue is used
     * because every writer runs on a Default dispatcher thread.
     */
    val licenseStatus = MutableLiveData<LicenseState>(LicenseState.Loading)
    /**
     * Each scope has its own Job, so cancelJob on one stops only that scope. These Jobs are never
     * replaced, so a later launch in a cancelled scope does not run its body.
     */
    private var activationJob = Job()
    private var licenseJob = Job()
    private var bindingJob = Job()
    private val activationScope = CoroutineScope(activationJob + Dispatchers.Default)
    private val licenseScope = CoroutineScope(licenseJob + Dispatchers.Default)
    private val bindingScope = CoroutineScope(bindingJob + Dispatchers.Default)

    var connected = false
    /**
     * Keeps startWfwService from starting a second bind while one is in progress. It is cleared
     * once bindService has returned or a retry is about to begin.
     */
    private var initializing = false
    /**
     * Counts failed bind attempts, starting at 1. Failures at 1, 2 and 3 each wait 60 s and retry;
     * a failure at 4 gives up, so there are at most four bind attempts.
     */
    var count = 1

    companion object {

        private const val LICENSE_STATUS = "License Status"
        private const val LICENSED = "LICENSED"

        private const val wfwServicePackage = "com.zebra.smartmu.wfwsupportservice"
        private const val wfwWifiServiceAction = "$wfwServicePackage.WFWSupportService"

        private const val TAG: String = "WfwService"

        /**
         * The loop 0..RETRY_ATTEMPT runs 11 license checks, spaced TIME_INTERVAL (60 s) apart.
         */
        private const val RETRY_ATTEMPT = 10
        private const val TIME_INTERVAL = 60000L

        @Volatile
        private var instance: WfwService? = null

        /**
         * Uses double-checked locking on the companion object. Only the context from the first
         * call is kept; contexts passed to later calls are ignored.
         */
        fun getInstance(context: Context): WfwService {
            return instance ?: synchronized(this) {
                instance ?: WfwService(context).also { instance = it }
            }
        }
    }


    /**
     * Listener for the license expiry event
     */
    private val licenseListener: IWFWEventListener =
        object : IWFWEventListener.Stub() {

            @Throws(RemoteException::class)
            override fun onEvent(eventCode: Int, wfwEvent: IWFWEvent?): Int {
                // Every event code triggers the same action: reactivating the license and
                // restarting analysis.
                Timber.d("WFWSupportService: License listener $eventCode event: $wfwEvent")
                startAnalysis()
                return 0
            }

            @Throws(RemoteException::class)
            override fun getPauseStatus(): Int {
                // Always returns 0.
                return 0
            }
        }

    /**
     * Intialize interface for service connection
     */

    private val smuWifiConnection: ServiceConnection
        get() = object : ServiceConnection {
            // connected is not reset here, so it stays true after a disconnect.
            override fun onServiceDisconnected(name: ComponentName) {
                Timber.d("WfwService: WFWSupportService Disconnected!!!")
            }

            // Each read of smuWifiConnection builds a new object; only the instance handed to
            // bindService receives these callbacks. The callbacks arrive on the main thread.
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                Timber.d("WfwService: WFWSupportService Connected!!!")
                connected = true

                wfwWifiService = IWFWWifiService.Stub.asInterface(service)

                wfwManager = wfwWifiService?.getWFWManager()

                // A null address is ignored by saveMacAddress.
                saveMacAddress(wfwManager?.WFWDeviceMacAddress())

                // Runs concurrently with checkLicenseStatus below and may take up to about 11
                // minutes.
                licenseScope.launch {

                    zebraLicenseSetUp(wfwManager, wfwWifiService)

                }

                checkLicenseStatus(wfwManager, wfwWifiService)
            }
        }

    /**
     * Chooses how activation will be triggered. A null manager, the "WFW_Not_Activated" marker or
     * a numeric version ≤ 2.2 goes through rebootRegister; for example "2.1" takes this path. A
     * higher version, for example "3.0", registers licenseListener instead. A null version does
     * nothing.
     */
    private fun checkLicenseStatus(
        wfwManager: IWFWSupportManager?,
        wfwService: IWFWWifiService?
    ) {
        try {
            // check the minimum required library version for legacy
            if (wfwManager != null) {
                val versionName = wfwManager.WFWSupportLibraryVersion()
                if (versionName != null) {
                    if (versionName.equals("WFW_Not_Activated", ignoreCase = true)) {
                        rebootRegister(wfwService)
                    } else {
                        if (versionName.toFloat() <= 2.2f) {
                            rebootRegister(wfwService)
                        } else {
                            Timber.d("WFWSupportService: Registering expiry license!!!")
                            wfwManager.registerLicenseExpiryEvent(licenseListener)
                        }
                    }
                }
            } else {
                rebootRegister(wfwService)
            }
        } catch (e: NoSuchMethodError) {
            Timber.e("Old Library support error: ${e.message}")
        }
    }

    /**
     * Activate the license if not already activated
     * @param localManager The local instance of WFWSupportManager
     */
    private suspend fun activateLicense(localManager: IWFWSupportManager? = null) {
       val manager = wfwManager ?: localManager ?: return
       if (manager.WFWActiveStatus()) {
           VoiceAnalysisManager.getInstance(context).startAnalysis()
           return
       }
        try {
            manager.WFWSupportLibraryVersion()?.let { versionName ->
                if (!versionName.equals("WFW_Not_Activated", ignoreCase = true)) {
                    if (manager.WFWSupportLibraryVersion().toFloat() >= 2.2f) {
                        manager.WFWActivate()
                    }
                } else {
                    manager.WFWActivate()
                }
            }
        } catch (e: NoSuchMethodError) {
            Timber.e("Old Library support error: ${e.message}")
        } catch (e: NumberFormatException) {
            // Covers a version string that is neither the marker nor a number.
            Timber.e("Unable to parse WFW library version: ${e.message}")
        }

        // Wait for the activation to be successful
        var i = 0
        // Polls once per second for at most 10 iterations, so it waits about 10 s at most.
        while (manager.WFWActiveStatus().not() && i < 10) {
            delay(1000)
            Timber.d("WFWSupportService waiting...")
            i++
        }

        // Reached whether or not activation succeeded within the wait.
        VoiceAnalysisManager.getInstance(context).startAnalysis()
    }

    /**
     * Does nothing if the service is null. Otherwise it asks for the manager right away on the
     * main looper and retries every 20 s until the manager is non-null, then hands it to
     * startAnalysisAfterRebootRegister.
     */
    private fun rebootRegister(wfwService: IWFWWifiService?) {
        if (wfwService != null) {
            Timber.d("WFWSupportService wfwWifiService != null")
            val wfwHandler = Handler(Looper.getMainLooper())
            // A one-element array lets the anonymous Runnable change the counter. It shadows the
            // count field.
            val count = intArrayOf(0)
            wfwHandler.postDelayed(object : Runnable {
                override fun run() {
                    var mService: IWFWSupportManager?
                    mService = null
                    Timber.d("WFWSupportService Checking for the Manager")
                    try {
                        // This is Kotlin property syntax for getWFWManager().
                        mService = wfwService.wfwManager
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    }
                    if (mService != null) {
                        Timber.d("WFWSupportService WifiManager is not Null")
                        Timber.d("WFWSupportService Proceeding with the next tasks")
                        val ah = Handler(Looper.getMainLooper())
                        ah.post(
                            Runnable {
                                startAnalysisAfterRebootRegister(mService)
                            })
                    } else {
                        // Allows 18 retries after the first try, so it gives up after about 6
                        // minutes.
                        if (count[0] < 18) {
                            count[0]++
                            wfwHandler.postDelayed(this, 20000)
                        }
                    }
                }
            }, 0)
        }
    }

    /**
     * Start the analysis
     */
    private fun startAnalysis() {
        // Passes no argument, so activateLicense depends on the wfwManager field set in
        // onServiceConnected.
        activationScope.launch {
            activateLicense()
        }
    }

    internal fun startAnalysisAfterRebootRegister(localWfwManager: IWFWSupportManager?) {
        activationScope.launch {
            // A null manager skips activation and analysis altogether.
            if (localWfwManager != null) {
                activateLicense(localWfwManager)
            }
        }
    }

    /**
     * Initialize service connection
     */
    private fun initServiceConnection() {
        // bindService only queues the bind. A true result means the service was found, and
        // onServiceConnected is called later.
        bindingScope.launch {
            val wfwWifiServiceIntent = Intent(wfwWifiServiceAction).setPackage("com.zebra.smartmu.wfwsupportservice")
            // The application context keeps the binding from being tied to the lifetime of a
            // caller's Activity.
            if (context.applicationContext.bindService(wfwWifiServiceIntent, smuWifiConnection, Context.BIND_AUTO_CREATE)) {
                Timber.d("WfwService: WFWSupportService connection is successful.")
                initializing = false
            } else {
                Timber.e("WfwService: WFWSupportService connection is not successful.")
                if (count > 3) {
                    initializing = false
                    // Cancelling bindingJob here ends the retries for the rest of this instance's
                    // life.
                    licenseStatus.postValue(LicenseState.NoLicenseFound)
                    cancelJob(bindingJob)
                } else {
                    delay(60_000)
                    // Cleared before the call, or the initializing guard in startWfwService would
                    // block the retry.
                    initializing = false
                    startWfwService()
                }

                count++
            }
        }
    }

    /**
     * Setup the WFW Support Library
     * @param wfwManager The interface class specified in WFWSupport Library application.
     * @param wfwService The interface class specified in WFWSupport Library application.
     * The service used for WFW on the device is always WFWSupport service.
     */
    internal suspend fun zebraLicenseSetUp(
        wfwManager: IWFWSupportManager?,
        wfwService: IWFWWifiService?
    ) {
        // On non-Zebra devices licenseStatus stays Loading.
        if (context.isZebraDevice().not()) {
            return
        }
        try {
            // Success at i = 3 posts LicenseFound after three 60 s delays. When i == RETRY_ATTEMPT
            // fails, NoLicenseFound is posted, and one more delay follows before the loop ends.
            for (i in 0..RETRY_ATTEMPT) {
                if (provideLicenseStatus(wfwManager, wfwService)) {
                    licenseStatus.postValue(LicenseState.LicenseFound)
                    break
                } else if (i == RETRY_ATTEMPT) {
                    licenseStatus.postValue(LicenseState.NoLicenseFound)
                }
                delay(TIME_INTERVAL)
            }

            // Cancel the license job kotlin coroutine
            cancelJob(licenseJob)
        } catch (e: NoSuchMethodError) {
            // For older libraries, the presence of a manager counts as licensed.
            if (wfwManager != null) {
                licenseStatus.postValue(LicenseState.LicenseFound)
            } else {
                licenseStatus.postValue(LicenseState.NoLicenseFound)
            }
            // Cancel the license job kotlin coroutine
            cancelJob(licenseJob)
            Timber.e("WFWSupportService: Old Library support error: ${e.message}")
        }
    }

    /**
     * Returns true only when WFWActiveStatus is true. For numeric versions above 2.2, the
     * service's license JSON must also have "License Status" equal to LICENSED, ignoring case. A
     * null manager, null version or null service returns false.
     */
    private fun provideLicenseStatus(
        wfwManager: IWFWSupportManager?,
        wfwService: IWFWWifiService?
    ): Boolean {
        if (wfwManager != null) {
            val versionName = wfwManager.WFWSupportLibraryVersion()
            if (versionName != null) {
                // check the minimum required library version for legacy and versions greater than 2.2
                return if (versionName.equals("WFW_Not_Activated", ignoreCase = true)) {
                    wfwManager.WFWActiveStatus()
                } else {
                    if (wfwManager.WFWSupportLibraryVersion().toFloat() <= 2.2f) {
                        wfwManager.WFWActiveStatus()
                    } else if (wfwService != null) {
                        val jsonObject = JSONObject(
                            wfwService.getLicenseInfo()
                        )
                        return if (jsonObject.getString(LICENSE_STATUS)
                                .equals(LICENSED, ignoreCase = true)
                        ) {
                            wfwManager.WFWActiveStatus()
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                }
            }
        }
        return false
    }

    /**
     * Saves an address only when none is stored and the new one is a valid MAC. A stored address
     * is cleared when an invalid value arrives. A valid address never replaces an existing one.
     */
    private fun saveMacAddress(deviceMacAddress: String?) {
        deviceMacAddress?.let {
            if (prefManager.getDeviceMacAddress().isNullOrEmpty() && it.isMacAddress()) {
                prefManager.saveDeviceMacAddress(it)
            } else if (prefManager.getDeviceMacAddress()
                    .isNullOrEmpty().not() && it.isMacAddress().not()
            ) {
                prefManager.clearMacAddressValue()
            }
        }
    }

    /**
     * The public entry point. It is a no-op on non-Zebra devices and while a bind is already in
     * progress.
     */
    fun startWfwService() {
        if (context.isZebraDevice().not()) {
            return
        }

        Timber.e("WfwService: startWfwService")
        if (initializing.not()) {
            initializing = true
            initServiceConnection()
        }
    }

    private fun cancelJob(coroutineJob: Job) {
        // Cancel the given coroutine job
        coroutineJob.cancel()
    }
}
