/*
 * Builds and holds, as shared static state, the JSON logging command that the capture manager
 * sends when it starts capture.
 */
package com.cyletra.cape_sdk.utils.packetcapture

import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class PacketCaptureUtil {
    companion object {
        /**
         * Stays null until initDefaultLoggingCommand runs, so init must come before starting
         * capture.
         */
        var loggingCommand: JSONObject? = null
        private const val captureFileName = "CAPE_SDK"
        private const val packetCaptureType = 1
        private const val maxFileSize = 5
        private const val maxStorageSize = 40
        private const val CAPTURE_FILE_NAME = "capturefileName"
        private const val PACKET_CAPTURE_TYPE = "packetCaptureType"
        private const val MAX_FILE_SIZE = "maxFileSize"
        private const val MAX_STORAGE_SIZE = "maxStorageSize"
        private const val TAG = "PacketCaptureUtil"

        /**
         * Without an argument the file name falls back to captureFileName; the size limits and the
         * capture type are always the fixed constants.
         */
        fun initDefaultLoggingCommand(pcapName:String = captureFileName) {
            Timber.d("PCAP_ISSUE Setting PCAP Name: $pcapName")
            // Each call replaces the command with a new object, so the name from the most recent
            // call is the one used.
            loggingCommand = JSONObject()
            try {
                loggingCommand?.put(MAX_STORAGE_SIZE, maxStorageSize)
                loggingCommand?.put(CAPTURE_FILE_NAME, pcapName)
                loggingCommand?.put(MAX_FILE_SIZE, maxFileSize)
                loggingCommand?.put(PACKET_CAPTURE_TYPE, packetCaptureType)
            } catch (e: JSONException) {
                Timber.e("PacketCaptureUtil: ${e.message}")
            }
        }
    }
}
