/*
 * Entry point of the SDK: a process-wide instance that loads device and customer credentials from
 * preferences, sets up Sentry error reporting and the embedded Python runtime, and launches the
 * background worker. getInstance builds the instance and also prepares the code revision, the
 * database and the analysis reason codes. Callers must run configure before start, because start
 * reads the credentials that configure loads. The companion also lists the Android permissions the
 * SDK asks for and checks whether its unique worker is running.
 */
package com.cyletra.cape_sdk

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.await
import com.cyletra.cape_sdk.background.workmanager.CapeSdkWorker
import com.cyletra.cape_sdk.data.database.DatabaseHelper
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.utils.analysis.AnalysisUtil
import com.cyletra.cape_sdk.utils.coderevision.CodeRevisionHelper
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import com.jakewharton.threetenabp.AndroidThreeTen
import io.sentry.Sentry
import io.sentry.android.AndroidSentryClientFactory
import timber.log.Timber

class CapeSDK private constructor(private val context: Context) {

    // Auth Data
    private lateinit var preferencesManager: PreferencesManager
    /**
     * All three are null until configure runs, and they stay null if preferences hold no value.
     */
    private var deviceUid: String? = null
    private var customerUid: String? = null
    private var deviceAccessToken: String? = null

    /**
     * Initialize the SDK
     *
     */
    fun configure() {
        // Init Auth data
        preferencesManager = AppPreferencesManager.getInstance(context)
        deviceUid = preferencesManager.deviceUid
        customerUid = preferencesManager.customerUid
        deviceAccessToken = preferencesManager.deviceAccessToken

        // Init Sentry
        initSentry(context)

        // Init Python
        if (!Python.isStarted()) {
            // The isStarted guard keeps a second configure from starting Python again; a start
            // failure is only logged, and configure carries on without Python.
            try {
                Python.start(AndroidPlatform(context))
            } catch (e: Exception) {
                Timber.e("Start Python error: $e")
            }
        }
    }

    /**
     * Initialize the ThreeTen date time library
     *
     */
    fun initializeAndroidDateTimeLibrary() {
        AndroidThreeTen.init(context)
    }

    /**
     * Init Sentry config
     *
     * @param context The context
     */
    private fun initSentry(context: Context) {
        Sentry.init(SENTRY_DSN, AndroidSentryClientFactory(context))
        val sentryContext = Sentry.getContext()

        // Tags every later Sentry report with the customer and device ids, so initSentry has to
        // run after configure has loaded them.
        sentryContext.addExtra("customer_uid", customerUid)
        sentryContext.addExtra("device_uid", deviceUid)
    }

    /**
     * Start the CAPE Worker
     *
     */
    fun start() {
        // Each !! throws NullPointerException when configure has not run or a credential is
        // missing, so the worker never starts with partial credentials.
        CapeSdkWorker.start(context, deviceUid!!, deviceAccessToken!!, customerUid!!)
    }

    companion object {

        private const val SENTRY_DSN = "https://PUBLIC_KEY@sentry.io/PROJECT_ID"

        @Volatile
        private var instance: CapeSDK? = null

        /**
         * API 29 and up adds ACCESS_BACKGROUND_LOCATION and ACTIVITY_RECOGNITION, which became
         * separate runtime permissions at that level, giving ten entries against eight.
         */
        val PERMISSIONS: List<String> =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    mutableListOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.INTERNET,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACTIVITY_RECOGNITION
                    )
                else
                    mutableListOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE,
                            Manifest.permission.INTERNET,
                            Manifest.permission.CHANGE_WIFI_STATE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )

        @JvmStatic
        fun getInstance(context: Context): CapeSDK {
            return instance ?: synchronized(this) {
                // The setup steps below run under the lock whenever the unlocked read finds no
                // instance, which is normally only the first call.
                val sdk = instance ?: CapeSDK(context).also { instance = it }
                CodeRevisionHelper.setCodeRevision(context)
                val databaseHelper = DatabaseHelper.initInstance(context)
                databaseHelper.initialize()
                AnalysisUtil.initAnalysisReasonCodes(context)
                sdk
            }
        }

        suspend fun sdkWorkerRunning(context: Context): Boolean {
            val workManager = WorkManager.getInstance(context)
            val list = workManager
                    .getWorkInfosForUniqueWork("CapeSdkWorker")
                    .await()

            // True only when there is exactly one record and it is in state RUNNING; an enqueued,
            // blocked or finished worker, or no worker at all, gives false.
            return list.size == 1 && list[0].state == WorkInfo.State.RUNNING
        }
    }
}
