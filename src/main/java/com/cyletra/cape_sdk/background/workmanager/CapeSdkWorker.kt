/*
 * Runs a long-lived loop of device test cycles as a foreground WorkManager job, started through
 * the companion's start(). performTask builds every collaborator and registers the network
 * listener and the transitions receiver. It then shows the notification and runs one cycle right
 * away. After that, each loop pass either waits (low battery) or scans Wi-Fi, waits cycleDelay
 * seconds and runs startRunner again. startRunner reads settings, sharedPrefs, repository and
 * runner, so they must be set before its first call. The listener and receiver are unregistered in
 * a finally block when the loop ends.
 */
package com.cyletra.cape_sdk.background.workmanager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.cyletra.cape_sdk.ConnectivityHelper
import com.cyletra.cape_sdk.CycleRunner
import com.cyletra.cape_sdk.LocationTracker
import com.cyletra.cape_sdk.R
import com.cyletra.cape_sdk.SystemHelper
import com.cyletra.cape_sdk.WakeLockManager
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.activity_recognition.SupportedActivity
import com.cyletra.cape_sdk.activity_recognition.transitions.removeActivityTransitionUpdates
import com.cyletra.cape_sdk.activity_recognition.transitions.requestActivityTransitionUpdates
import com.cyletra.cape_sdk.activity_recognition.transitions.TransitionsReceiver
import com.cyletra.cape_sdk.api.helper.ResultWrapper
import com.cyletra.cape_sdk.api.manager.ApiManager
import com.cyletra.cape_sdk.api.manager.SdkApiManager
import com.cyletra.cape_sdk.background.network.NetworkConnectivityListener
import com.cyletra.cape_sdk.clients.DeviceGatewayClient
import com.cyletra.cape_sdk.clients.DeviceGatewayService
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.enums.EndpointPaths
import com.cyletra.cape_sdk.enums.HttpMethod
import com.cyletra.cape_sdk.enums.StatusCode
import com.cyletra.cape_sdk.file_management.FloorMapDownloader
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.TestTask
import com.cyletra.cape_sdk.repositories.ApiRepository
import com.cyletra.cape_sdk.repositories.CapeSdkApiRepository
import com.cyletra.cape_sdk.utils.DateUtils
import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.utils.analysis.AnalysisManager
import com.cyletra.cape_sdk.utils.extensions.isZebraDevice
import com.cyletra.cape_sdk.utils.packetcapture.IPacketCaptureManager
import com.cyletra.cape_sdk.utils.signRequest
import com.cyletra.uxi.android.RTTLocationProvider
import java.io.IOException
import kotlinx.coroutines.delay
import timber.log.Timber

class CapeSdkWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    /**
     * Nullable because getSystemService can return null; every use goes through a safe call, so
     * the channel setup and the notification repost then simply do nothing.
     */
    private val notificationManager: NotificationManager? =
        context.getSystemService(NotificationManager::class.java)
    /**
     * Used only by startRunner for runTest; the runner gets a separate local repository built over
     * the same gateway.
     */
    private lateinit var repository: CapeSdkApiRepository
    private lateinit var runner: CycleRunner

    private lateinit var networkConnectivityListener: NetworkConnectivityListener
    private lateinit var wifiHelper: WifiHelper
    private lateinit var rttLocationProvider: RTTLocationProvider
    private var deviceGateway: DeviceGatewayService? = null
    private var packetCaptureManager: IPacketCaptureManager? = null
    private lateinit var analysisManager: AnalysisManager
    private lateinit var locationTracker: LocationTracker
    private lateinit var settings: BaseModel.Settings
    /**
     * Held in seconds and multiplied by 1000 wherever it is passed to delay, so the default 300
     * waits 300000 ms.
     */
    private var cycleDelay: Long = DEFAULT_CYCLE_DELAY

    private lateinit var sharedPrefs: PreferencesManager
    /**
     * True while activity transition updates are requested; only startActivityRecognition and
     * stopActivityRecognition change it.
     */
    private var isTrackingStarted = false

    /**
     * Built with the worker, so the callback exists before registerReceiver hands it to the
     * context.
     */
    private val transitionsReceiver: TransitionsReceiver = TransitionsReceiver().apply {
        setAction { performWakeLockOperation(it) }
    }

    private lateinit var floorMapDownloader: FloorMapDownloader

    /**
     * Success is returned only if performTask returns normally; cancellation thrown out of its
     * loop propagates past this line instead.
     */
    override suspend fun doWork(): Result {
        performTask()
        return Result.success()
    }

    private suspend fun performTask() {
        networkConnectivityListener = NetworkConnectivityListener.getInstance(context)
        // Paired with the unregister call in the finally block of performTask.
        networkConnectivityListener.registerNetworkListener()

        locationTracker = LocationTracker(context)
        val systemHelper = SystemHelper(context)
        rttLocationProvider = RTTLocationProvider(context)
        wifiHelper = WifiHelper.getInstance(context)
        createNotificationChannel()
        // Calls setForeground before any long-running step, so the job runs as a foreground
        // service for the rest of its life.
        val notification = setupForegroundService()

        // initialize variables and config of cape

        val deviceUid = inputData.getString(DEVICE_UID)
        val deviceSecret = inputData.getString(DEVICE_SECRET)
        val customerUid = inputData.getString(CUSTOMER_UID)

        // The !! operators throw if any key is missing; start() always puts all three keys.
        settings = BaseModel.Settings(customerUid!!, deviceUid!!, deviceSecret!!)

        deviceGateway = DeviceGatewayClient.buildService(context)
        SystemHelper.initialize(context)
        sharedPrefs = AppPreferencesManager.getInstance(context)
        floorMapDownloader = FloorMapDownloader(context, wifiHelper, sharedPrefs, settings)

        analysisManager = AnalysisManager(context, sharedPrefs)

        val apiManager: ApiManager = SdkApiManager(deviceGateway!!)
        repository = CapeSdkApiRepository(apiManager)

        // Only a positive stored value is kept: a stored 60 gives 60-second waits, while null, 0
        // or a negative value fall back to 300.
        cycleDelay = sharedPrefs.cycleDelay?.takeIf { it > 0 } ?: DEFAULT_CYCLE_DELAY

        // Must happen before the try block, because its finally unconditionally unregisters this
        // receiver.
        registerReceiver()

        val gateway = deviceGateway!!
        val connectivityHelper = ConnectivityHelper(context)
        val cycleSystemHelper = SystemHelper(context)
        val sdkApiManager: ApiManager = SdkApiManager(deviceGateway!!)
        // This local shadows the repository field and is only handed to CycleRunner.getInstance.
        val repository: ApiRepository = CapeSdkApiRepository(sdkApiManager)

        runner = CycleRunner.getInstance(
            context, gateway, connectivityHelper, wifiHelper,
            cycleSystemHelper, sharedPrefs, repository, rttLocationProvider
        )

        // The runner is initialized with settings before startRunner, so the first cycle runs
        // immediately without an initial delay.
        runner.initialize(settings)
        showNotification(notification)
        startRunner()

        // while the battery is low, only wait for the next cycle
        var i = 0L
        // The loop counts up to Long.MAX_VALUE, so in practice it repeats for as long as the
        // worker runs. Above BATTERY_THRESHOLD (15) a cycle runs. At or below it, the loop only
        // waits. An unreadable level (null) still runs a cycle. Cancelling the worker ends the
        // loop, and the listeners are unregistered then too.
        try {
            while (i < Long.MAX_VALUE) {
                i++
                val battery = systemHelper.getChargePercentage()
                if (battery != null && battery > BATTERY_THRESHOLD) {
                    doWorkIfBatteryIsAboveThreshold()
                } else if (battery != null) {
                    Timber.e("Battery($battery) is below ThreshHold($BATTERY_THRESHOLD)")
                    // This branch skips startRunner entirely, so no test request,
                    // activity-recognition change or floor-map check happens until the battery
                    // rises above the threshold.
                    delay(cycleDelay * 1000)
                } else doWorkIfBatteryIsAboveThreshold()
            }
        } finally {
            // Runs on normal exit and on cancellation alike, so neither registration outlives the
            // worker.
            networkConnectivityListener.unRegisterNetworkListener()
            context.unregisterReceiver(transitionsReceiver)
        }
    }

    /**
     * The notification carries only a small icon on channelId. On Q and later it is declared with
     * the location foreground-service type. It is returned so showNotification can post the same
     * instance under the same id.
     */
    private suspend fun setupForegroundService(): Notification {
        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.ic_uxi_smiley)
            .build()
        val foregroundInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
        setForeground(foregroundInfo)
        return notification
    }

    /**
     * A failed scan request is only logged, so the wait and the cycle still follow. With the
     * default delay the runner starts 300 seconds after the scan request.
     */
    private suspend fun doWorkIfBatteryIsAboveThreshold() {

        try {
            val wifiManager =
                context.getSystemService(Context.WIFI_SERVICE) as WifiManager
            @Suppress("deprecation")
            wifiManager.startScan()
        } catch (e: Exception) {
            Timber.e("CapeSdkWorker: ${e.message}")
        }

        try {
            Timber.d("CapeSdkWorker: Delaying the next cycle by: %s seconds", cycleDelay)
            delay(cycleDelay * 1000)
        } catch (ex: InterruptedException) {
            Thread.currentThread().interrupt()
        }

        startRunner()
    }

    private suspend fun startRunner() {
        // With wake locks enabled, updates are requested once and then kept. With them disabled, a
        // call stops updates that are running and otherwise starts them.
        if (!sharedPrefs.isWakeLockEnabled && isTrackingStarted) stopActivityRecognition() else startActivityRecognition()


        // The signature is computed over the PUT method, the run-test path with the device uid
        // formatted in, null and the JSON of the same task that runTest sends.
        val task = TestTask(StatusCode.RUN_TEST.code)
        val runTestPath = String.format(EndpointPaths.RUN_TEST_PATH.path, settings.deviceUid)
        val runTestCommand = Jackson.toJson(task)
        val signature = signRequest(settings.deviceAccessToken, HttpMethod.PUT, runTestPath, null, runTestCommand)

        // Zebra devices with RTT location support download the floor map when it is due
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (context.isZebraDevice()) {
                if (rttLocationProvider.hasRTTLocationSupport()) {
                    downloadFloorMapIfNeeded()
                }
            }
        }

        // A runner failure is caught inside, so stopAnalysisIfNeeded still runs. An IOException
        // from runTest skips straight to the log and leaves analysis untouched.
        try {
            val result =
                repository.runTest(settings.deviceUid, signature, task)
            // Any result other than Success skips the cycle but still reaches
            // stopAnalysisIfNeeded.
            if (result is ResultWrapper.Success) {
                try {
                    runner.run()
                } catch (e: Exception) {
                    Timber.e("CapeSdkWorker $e")
                }
            }
            stopAnalysisIfNeeded()
        } catch (e: IOException) {
            Timber.e("CapeSdkWorker error calling runTest: ${e.message}")
        }
    }

    /**
     * A missing timestamp downloads at once. Otherwise calculateLastSync's pair decides: a true
     * first element downloads, and a false one downloads only when the second element is at least
     * FILE_DOWNLOAD_INTERVAL_MIN, e.g. 6 downloads and 5 does not.
     */
    private fun downloadFloorMapIfNeeded() {
        val lastDownloadTime = sharedPrefs.getLastDownloadTime()
        if (lastDownloadTime != null) {
            val lastDownloadTimePassed =
                DateUtils.calculateLastSync(lastDownloadTime)
            if (!lastDownloadTimePassed.first) {
                if (lastDownloadTimePassed.second >= FILE_DOWNLOAD_INTERVAL_MIN) {
                    downloadFloorMapIfRTTLocationIsSupported()
                }
            } else {
                downloadFloorMapIfRTTLocationIsSupported()
            }
        } else downloadFloorMapIfRTTLocationIsSupported()
    }

    /**
     * Repeats the RTT support check that startRunner already made before calling
     * downloadFloorMapIfNeeded.
     */
    private fun downloadFloorMapIfRTTLocationIsSupported() {
        if (rttLocationProvider.hasRTTLocationSupport()) {
            floorMapDownloader.downloadFloorMap()
        }
    }

    /**
     * Unlike the floor-map check, a true first element does nothing here. Analysis stops only when
     * the first element is false and the second is at least ANALYSIS_RESTART_INTERVAL.
     */
    private fun stopAnalysisIfNeeded() {
        val analysisStopTime = sharedPrefs.getAnalysisStopTime()
        val durationPassed = DateUtils.calculateLastSync(analysisStopTime)
        if (!durationPassed.first) {
            if (durationPassed.second >= ANALYSIS_RESTART_INTERVAL) {
                analysisManager.stopAnalysis()
            }
        }
    }

    /**
     * Uses NOTIFICATION_ID, the same id given to ForegroundInfo, so it replaces the foreground
     * notification rather than adding a second one.
     */
    private fun showNotification(notification: Notification) {
        notificationManager?.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Channels exist only from Android O on. The channel is created only when the lookup finds
     * none, named TAG with low importance.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel =
                notificationManager?.getNotificationChannel(channelId)
            if (notificationChannel == null) {
                val channel =
                    NotificationChannel(
                        channelId,
                        TAG,
                        NotificationManager.IMPORTANCE_LOW
                    )
                notificationManager?.createNotificationChannel(channel)
            }
        }
    }

    private fun startActivityRecognition() {
        // The guard keeps repeated calls from requesting updates again while they are already
        // running.
        if (!isTrackingStarted) {
            requestActivityTransitionUpdates(context)
            isTrackingStarted = true
        }
    }

    private fun stopActivityRecognition() {
        removeActivityTransitionUpdates(context)
        isTrackingStarted = false
    }

    private fun registerReceiver() {
        // Only broadcasts carrying this exact action reach transitionsReceiver and so the
        // wake-lock handling.
        context.registerReceiver(
            transitionsReceiver,
            IntentFilter("com.cyletra.uxi.android_transitions_receiver_action")
        )
    }

    private fun performWakeLockOperation(activity: SupportedActivity) {
        // WALKING acquires the wake lock, and every other reported activity releases it.
        when (activity) {
            SupportedActivity.WALKING -> WakeLockManager.acquireWakeLock(context)
            else -> WakeLockManager.releaseWakeLock(context)
        }
    }

    companion object {
        const val TAG = "CapeSdkWorker"
        private const val PACKET_CAPTURE_KEY = "zebra"
        const val channelId = "$TAG Channel ID"
        const val NOTIFICATION_ID = 42
        /**
         * Seconds, matching how cycleDelay is scaled by 1000 before delay.
         */
        private const val DEFAULT_CYCLE_DELAY = 5 * 60L // 5 minutes

        /**
         * Compared with the charge percentage: a reading of 16 runs a cycle, while 15 or lower
         * only waits.
         */
        const val BATTERY_THRESHOLD = 15

        /**
         * Compared with the second element of DateUtils.calculateLastSync in stopAnalysisIfNeeded.
         */
        const val ANALYSIS_RESTART_INTERVAL = 6

        /**
         * Compared with the second element of DateUtils.calculateLastSync in
         * downloadFloorMapIfNeeded.
         */
        const val FILE_DOWNLOAD_INTERVAL_MIN = 6
        const val FLOOR_MAP: String = "floormap.xml"

        const val DEVICE_UID: String = "device_uid"
        const val DEVICE_SECRET: String = "device_secret"
        const val CUSTOMER_UID: String = "customer_uid"

        /**
         * REPLACE cancels any running job with the name TAG and enqueues this one, so the old
         * loop's finally unregisters its listeners. The battery-not-low constraint is a
         * WorkManager condition, separate from the in-loop BATTERY_THRESHOLD check.
         */
        fun start(context: Context, deviceUid: String, deviceSecret: String, customerUid: String) {
            val constraints = Constraints.Builder().apply {
                setRequiresBatteryNotLow(true)
            }.build()

            val workData = Data.Builder()
                .putString(DEVICE_UID, deviceUid)
                .putString(DEVICE_SECRET, deviceSecret)
                .putString(CUSTOMER_UID, customerUid)
                .build()

            val request = OneTimeWorkRequest.Builder(CapeSdkWorker::class.java)
                .setConstraints(constraints)
                .setInputData(workData)
                .build()

            WorkManager.getInstance(context)
                .enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request)
        }
    }
}
