/*
 * Downloads the floor map for the access point MAC that WifiHelper reports and records when the
 * download last succeeded. downloadFloorMap builds the URL and request signature from that MAC and
 * the device settings. It then subscribes to FileDownloader's stream, so the blocking work runs on
 * the IO scheduler while progress, errors and completion are logged on the main thread. The method
 * returns at once, and results show only in logs, the saved file and the stored timestamp.
 */
package com.cyletra.cape_sdk.file_management

import android.content.Context
import android.os.Environment
import com.cyletra.cape_sdk.R
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.data.preferences.PreferencesManager
import com.cyletra.cape_sdk.enums.EndpointPaths
import com.cyletra.cape_sdk.enums.HttpMethod
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.utils.signRequest
import io.reactivex.BackpressureStrategy
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import timber.log.Timber

class FloorMapDownloader(
        private val context: Context,
        private val wifiHelper: WifiHelper,
        private val sharedPrefs: PreferencesManager,
        private val settings: BaseModel.Settings
) {
    /**
     * Created on first use and then reused, so later downloads share one configured client and its
     * disk cache.
     */
    private val fileDownloader: FileDownloader by lazy { FileDownloader(OkHttpClient.Builder().build(), context) }

    fun downloadFloorMap() {
        Timber.d("CapeSdkWorker Downloading floor map...")

        // When no access point MAC is known, no request is made and only the start message is
        // logged.
        wifiHelper.wifiFields.apMac?.let { ap ->

            val floorMapUrl = "${context.getString(R.string.BASE_URL)}device/${settings.deviceUid}/floormap?bssid=${ap}"
            val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS + "/aruba")
            if (!directory.exists()) {
                directory.mkdirs()
            }
            // The file name is fixed, so each download overwrites the previous map in this public
            // Documents subfolder.
            val destination = File(directory, "floormap.xml")
            val signature = floorMapSignature(ap)

            // throttleFirst passes the first progress value and drops any others in the next 2
            // seconds; completion and errors pass through unthrottled. The LATEST strategy keeps
            // only the newest value if the main thread falls behind.
            fileDownloader.downloadAndSave(floorMapUrl, destination, signature)
                    .throttleFirst(2, TimeUnit.SECONDS)
                    .toFlowable(BackpressureStrategy.LATEST) // to get all the backpressure methods (we observe on mainThread)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ progress ->
                        Timber.d("CapeSdkWorker $progress Downloaded")
                    }, { error ->
                        Timber.e("CapeSdkWorker download error: ${error.localizedMessage}")
                        error.printStackTrace()
                    }, {
                        Timber.d("CapeSdkWorker  File Downloaded successfully")
                        // Stored only on completion, which also follows a failed BSSID parse.
                        sharedPrefs.saveLastDownloadTime(System.currentTimeMillis())
                    })
        }
    }

    /**
     * The signature is made with the device access token for a GET on the endpoint pattern filled
     * with the device UID and BSSID, with bssid as the only query parameter.
     */
    private fun floorMapSignature(bssid: String)  = signRequest(
            settings.deviceAccessToken,
            HttpMethod.GET,
            String.format(EndpointPaths.GET_FLOOR_MAP.path, settings.deviceUid, bssid),
            hashMapOf(Pair("bssid", bssid)),
            null)
}
