/*
 * Streams a signed HTTP GET response into a file while reporting percent progress. It then parses
 * the saved XML and passes the access point MACs it lists to RttBssidProvider. The constructor
 * derives a private client with timeouts, a disk cache and body logging. downloadAndSave returns a
 * cold Observable that does the request, the write and the parse on the subscribing thread, so
 * that thread is blocked. Each subscription downloads again and overwrites the target file.
 */
package com.cyletra.cape_sdk.file_management

import android.content.Context
import com.cyletra.cape_sdk.RttBssidProvider
import com.cyletra.cape_sdk.models.FloorInfo
import com.cyletra.cape_sdk.utils.Jackson
import com.fasterxml.jackson.core.type.TypeReference
import io.reactivex.Observable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

/**
 * a class for downloading a file from an API.
 * [okHttpClient] will be used by the downloader.
 */
class FileDownloader(okHttpClient: OkHttpClient, context: Context) {

    private var okHttpClient: OkHttpClient

    init {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY
        // keep the request signature out of the logs
        logging.redactHeader("X-Signature")

        // Built from newBuilder, so the caller's client is left unchanged. Both timeouts are 30
        // seconds, and responses may be cached in up to 2 MB under the app cache directory.
        this.okHttpClient = okHttpClient
            .newBuilder()
            .connectTimeout(HTTP_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .readTimeout(HTTP_TIMEOUT.toLong(), TimeUnit.SECONDS)
            .cache(Cache(context.cacheDir, CACHE_SIZE))
            .addInterceptor(logging)
            .build()
    }

    /**
     * downloads a file from [url] signed with [signature].
     * Once downloading completed, it will be saved to the filesystem at [file].
     */
    fun downloadAndSave(
            url: String,
            file: File,
            signature: String
    ): Observable<Int> =

            Observable.create { emitter ->
                val request = Request.Builder()
                        .url(url)
                        .addHeader("X-Signature", signature)
                        .addHeader("Content-Type", "application/json")
                        .build()

                val call = okHttpClient.newCall(request)
                // Synchronous call that blocks until the response arrives, so subscribers must
                // subscribe on a background thread. An exception thrown here reaches the
                // subscriber as onError, because Observable.create routes thrown exceptions there.
                val response = call.execute()
                // Closed when the emitter ends, whether by completion or by an error
                emitter.setCancellable { response.close() }
                val body: ResponseBody? = response.body
                var fileReader: InputStream

                // Only a 2xx response with a body goes on to be written. A 404 gets its own
                // message and every other status gets the generic one; each throw ends the stream
                // with onError.
                when (response.code) {
                    in 200..299 -> fileReader = body?.byteStream() ?: throw IllegalArgumentException("Error occurred when performing an HttpGet request to the following URL: $url")
                    404 -> throw IllegalArgumentException("A floor map assigned to the current bssid could not be found")
                    else -> throw IllegalArgumentException("Error occurred when performing an HttpGet request to the following URL: $url")
                }

                // contentLength() contains the file size
                val fileSize = body!!.contentLength()

                // Save contents at file system
                FileOutputStream(file).use {
                    val data = ByteArray(BUFFER_LENGTH_BYTES)
                    var amount: Int
                    var progress = 0
                    while (fileReader.read(data).also { amount = it } >= 0) {
                        it.write(data, 0, amount)
                        progress += amount
                        // Multiplying by 100L makes the product a Long, so a 30,000,000-byte file
                        // does not overflow Int. With fileSize 16384, the first 8192-byte read
                        // gives 8192 * 100 / 16384 = 50.
                        val progressPercentage = (progress * 100L / fileSize).toInt()
                        // report progress to the subscriber
                        emitter.onNext(progressPercentage)
                    }
                }

                // Runs after use has closed the output stream, so readText sees the whole file. It
                // also runs before onComplete, so the BSSIDs are registered by the time
                // subscribers see completion.
                saveFloorMapBssid(file)
                emitter.onComplete()
            }

    /**
     * Jackson parse failures are IOException subclasses, so malformed XML is only logged here. The
     * download still completes normally.
     */
    private fun saveFloorMapBssid(xmlFile: File) {
        try {
            val stringXml = xmlFile.readText() // convert file into string
            val floorInfo = Jackson.kotlinXmlMapper.readValue(stringXml, object : TypeReference<FloorInfo>() {})
            val floorMapBssid = floorInfo.floor.flatMap {
                it.ap.map { ap ->
                    ap.mac
                }
            }
            RttBssidProvider.addFloorMapBssid(floorMapBssid)
        } catch (ioe: IOException) {
            Timber.e("FileDownloader: saving floorMapBssid Error ${ioe.message}")
            ioe.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "FileDownloader"
        private const val HTTP_TIMEOUT = 30
        private const val CACHE_SIZE = (1024 * 1024 * 2).toLong() // 2 MB
        /**
         * Each read pulls at most 8192 bytes, and each read emits one progress value.
         */
        private const val BUFFER_LENGTH_BYTES = 1024 * 8
    }
}
