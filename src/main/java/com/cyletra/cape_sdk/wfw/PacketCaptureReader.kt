/*
 * Starts and stops packet captures and manages the capture files they leave in one directory on
 * external storage. When PacketCaptureManager has an instance and reports support, start and stop
 * go through it, and some start failures get one more attempt; otherwise a broadcast intent
 * carries the request. Every lookup by name goes through getPcapFile, which matches on a substring
 * and may return a zip file or a directory. deleteOldPcapFiles trims the directory to a fixed
 * count, sending an event for each removal and dropping the matching record from issueStore.
 */
package com.cyletra.cape_sdk.wfw

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import com.cyletra.cape_sdk.BroadcastIntentHelper
import com.cyletra.cape_sdk.event.EventBuilder
import com.cyletra.cape_sdk.models.EventCode
import com.cyletra.cape_sdk.models.event_detail.PcapEventDetail
import com.cyletra.cape_sdk.testing.triage.IssueStore
import com.cyletra.cape_sdk.utils.extensions.formatForUpload
import com.cyletra.cape_sdk.utils.extensions.orFalse
import com.cyletra.cape_sdk.utils.packetcapture.PacketCaptureManager
import java.io.File
import timber.log.Timber

class PacketCaptureReader(var context: Context, var key: String) {

    /**
     * Used only by the cleanup of old captures, to look up and delete the issue tied to a capture
     * name.
     */
    private val issueStore = IssueStore()

    companion object {
        private const val STACK_BUSY_CODE = "36"
        private const val PCAP_ALREADY_STARTED_CODE = "10"
        private const val PCAP_DELAY = 3000L
        // On API 29 (Q) and later the captures sit in an extra smu folder under external storage.
        private val PCAP_DIRECTORY = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            "${Environment.getExternalStorageDirectory()}${File.separator}smu${File.separator}smu_pcap"
        else
            "${Environment.getExternalStorageDirectory()}${File.separator}${"smu_pcap"}"
        private const val LOG_TAG = "PACKET_CAPTURE_READER"
        private const val PCAP_FILENAME = "CAPE_SDK"
        // This is the most entries deleteOldPcapFiles keeps, and files and directories count
        // alike.
        private const val PCAP_FILE_THRESHOLD = 50
        // With RETRY_DELAY this gives stopPacketCapture at most 10 checks spaced 1000 ms apart,
        // about 10 s in all.
        private const val RETRY_COUNT = 10
        private const val RETRY_DELAY = 1_000L
    }

    /**
     * Returns null when nothing matches or the directory is missing or unreadable, since listFiles
     * then returns null. The extension test ignores case, and with several zip matches the one
     * returned depends on listing order.
     */
    private fun getPcapFile(filename: String): File? {
        val filterFiles = File(PCAP_DIRECTORY).listFiles(SubstringFileFilter(filename))
        return filterFiles?.map { it.absoluteFile }?.firstOrNull { it.extension.equals("zip", true) }
    }

    /**
     * Retrieves the packet capture file
     * @return the packet capture file
     * @throws WorryFreeWifiException when no file is found for the given filename
     */
    @Throws(WorryFreeWifiException::class)
    fun retrievePcapFile(filename: String): File {
        // A directory match yields its first listed child, so an empty directory falls through to
        // the exception just like no match.
        getPcapFile(filename)?.apply {
            if (isDirectory) {
                Timber.tag("PCAP_ISSUE").i("Files in Directory: ${listFiles()?.map { it.name }}")
                val fileNames = list()
                if (!fileNames.isNullOrEmpty()) {
                    return File(this@apply, fileNames.first())
                }
            } else {
                Timber.tag("PCAP_ISSUE").i("File $filename found")
                return this
            }
        }
        throw WorryFreeWifiException("No packet capture files found.")
    }

    /**
     * On the manager path the result is whether the final response succeeded. On the broadcast
     * path no reply is awaited, so the result is true.
     */
    fun startPacketCapture(pcapName: String): Boolean {
        Timber.tag("PCAP_ISSUE").i("Starting packet capture with fileName: $pcapName")
        val packetCaptureManager = PacketCaptureManager.getInstance()
        if (packetCaptureManager != null && packetCaptureManager.wfwServiceSupported()) {
            var response = packetCaptureManager.startPacketCapturing()
            if (!response.isSuccessful) {
                // The busy case waits PCAP_DELAY (3000 ms) and makes one more attempt, and the
                // response from that attempt becomes the returned value.
                if (response.information?.contains(STACK_BUSY_CODE, true).orFalse()) {
                    Timber.tag("PCAP_ISSUE")
                        .i("WFW stack is busy. Starting packet capture again after ${PCAP_DELAY}ms delay")
                    Thread.sleep(PCAP_DELAY)
                    //Retry once after the delay and report if it still fails
                    response = packetCaptureManager.startPacketCapturing {
                        if (!response.isSuccessful) {
                            addPcapEvent("Unable to start packet capture after 3sec delay retry: ${response.information}")
                        }
                    }
                } else if (response.information?.contains(PCAP_ALREADY_STARTED_CODE, true).orFalse()) {
                    Timber.tag("PCAP_ISSUE").i("PCAP is already running. Attempting PCAP restart")
                    response = packetCaptureManager.restartPacketCapturing()
                    if (response.isSuccessful) {
                        Timber.tag("PCAP_ISSUE").i("PCAP successfully restarted")
                    }
                } else {
                    // Any other failure sends an event with the response information and returns
                    // false.
                    addPcapEvent("Unable to start packet capture: ${response.information}")
                }
            }
            return response.isSuccessful
        } else {
            // The name travels in the SETTING extra, for example "file_name:abc" for pcapName
            // "abc".
            Intent("com.zebra.smartmu.action.start.packetcapture").apply {
                putExtra("SETTING", "file_name:$pcapName")
                BroadcastIntentHelper.sendBroadcast(context, this)
            }
            return true
        }
    }

    /**
     * Send pcap event
     * @param error Optional event description
     */
    internal fun addPcapEvent(error: String? = null) {
        // With no error given, the event is built with a null customMessage.
        EventBuilder.buildPcapEvent(eventCode = EventCode.TRIAGE_PCAP_EX, customMessage = error)
    }

    /**
     * Stops the packet capture
     * @param filename filename used to start the packet capture
     */
    fun stopPacketCapture(filename: String) {
        Timber.tag("PCAP_ISSUE").i("Stopping packet capture")
        val packetCaptureManager = PacketCaptureManager.getInstance()
        if (packetCaptureManager != null && packetCaptureManager.wfwServiceSupported()) {
            // Polling happens only when the stop call returns true. Each check first sleeps, so
            // even a file that is already there costs 1000 ms. The logged trial count starts at
            // zero, and if the file never appears the method returns without logging anything.
            if (packetCaptureManager.stopPacketCapturing()) {
                for (trial in 0 until RETRY_COUNT) {
                    Thread.sleep(RETRY_DELAY)
                    if (fileExist(filename)) {
                        Timber.tag("PCAP_ISSUE")
                            .i("Packet capture successfully stopped,file found after $trial trials")
                        break
                    }
                }
            }
        } else {
            // The broadcast stop carries no file name, so filename is used only on the manager
            // path.
            Intent("com.zebra.smartmu.action.stop.packetcapture").apply {
                BroadcastIntentHelper.sendBroadcast(context, this)
            }
        }
    }

    /**
     * For a directory match, true only when some child's name also contains filename; otherwise
     * true when a match exists.
     */
    private fun fileExist(filename: String): Boolean {
        val pcapFile = getPcapFile(filename)
        return if (pcapFile != null && pcapFile.isDirectory) {
            pcapFile.listFiles()?.any { it.name.contains(filename) }.orFalse()
        } else pcapFile != null && pcapFile.exists()
    }

    /**
     * Cleans/deletes the PCAP file from android memory
     * @param filename the filename of the pcap, used to find the file
     */
    @Suppress("TooGenericExceptionCaught")
    fun deletePcapFile(filename: String) {
        Timber.tag("PCAP_ISSUE").i("Cleaning packet capture: $filename")
        // A directory's children are deleted before the directory itself, because File.delete
        // fails on a non-empty directory. Every failure is only logged and never thrown.
        getPcapFile(filename)?.apply pcap@{
            if (isDirectory) {
                try {
                    list()?.forEach {
                        Timber.tag("PCAP_ISSUE").w("File path %s", File(this@pcap, it).absolutePath)
                        if (!File(this@pcap, it).delete()) {
                            Timber.tag("PCAP_ISSUE").w("Could not delete packet capture file")
                        }
                    }
                    Timber.tag("PCAP_ISSUE").w("Directory path %s", absolutePath)
                    if (!delete()) {
                        Timber.tag("PCAP_ISSUE")
                            .w("Could not delete packet capture directory $absolutePath")
                    }
                } catch (e: Exception) {
                    Timber.e("Delete file in Directory: ${e.message}")
                }
            } else {
                Timber.tag("PCAP_ISSUE").w("File path %s", absolutePath)
                @Suppress("TooGenericExceptionCaught")
                try {
                    if (!delete()) {
                        Timber.tag("PCAP_ISSUE")
                            .w("Could not delete packet capture file $absolutePath")
                    } else {
                        Timber.tag("PCAP_ISSUE").i("File $filename deleted, path: $absolutePath")
                    }
                } catch (e: Exception) {
                    Timber.e("Delete file: ${e.message}")
                }
            }
        } ?: run {
            Timber.tag("PCAP_ISSUE").w("Could not find file %s to delete", filename)
        }
    }

    /**
     * Keeps the newest entries by lastModified. For example, 53 entries against the threshold of
     * 50 remove the 3 oldest.
     */
    fun deleteOldPcapFiles() {
        val files = File(PCAP_DIRECTORY).listFiles()?.toList()
            ?: return //Directory does not exist or cannot be read
        if (files.isNotEmpty() && files.size > PCAP_FILE_THRESHOLD) {
            val numberOfFilesToDelete = files.size - PCAP_FILE_THRESHOLD
            Timber.tag("PCAP_ISSUE").d("${files.size} files found, deleting $numberOfFilesToDelete")

            val oldestFiles = files.sortedBy { it.lastModified() }.take(numberOfFilesToDelete)

            oldestFiles.forEach { file ->
                try {
                    // For a directory, its contents and then the directory are deleted. An event and
                    // a DB deletion follow each sub-file removed, keyed by the directory name.
                    if (file.isDirectory) {
                       file.listFiles()?.forEach{ subFile ->
                            if (subFile.delete()) {
                                sendEvent(file.name)
                                deletePcapFromDB(extractFileName(file.name))
                            }
                    }
                    // the emptied folder goes too, so it no longer counts
                    file.delete()
                } else {
                        // An event and a record deletion follow only when the delete succeeds.
                        if (file.delete()) {
                            sendEvent(file.name)
                            deletePcapFromDB(extractFileName(file.name))
                        }
                    }
                } catch (e: Exception) {
                    Timber.e("Error deleting old PCAP files: ${e.message}")
                }
            }
        }
    }

    /**
     * If issueStore has no issue for the trimmed name, no event is sent. In the message, $this is
     * the issue that was retrieved.
     */
    private fun sendEvent(filenameFromZebra: String) {
        val filename = extractFileName(filenameFromZebra)
        issueStore.retrievePcapIssue(filename)?.apply {
            EventBuilder.buildPcapEvent(
                EventCode.TRIAGE_PCAP_OLD_PCAP_DELETED,
                PcapEventDetail(pcapName = filename.formatForUpload()),
                "Deleted PCAP ${filename.formatForUpload()} for issue $this"
            )
        }
    }

    /**
     * Keeps at most the first 36 characters, so shorter names pass through unchanged.
     */
    private fun extractFileName(filename: String): String {
        return filename.take(36)
    }

    private fun deletePcapFromDB(filename: String) {
        issueStore.deleteFailedPcapIssue(filename)
    }
}
