package com.cyletra.cape_sdk

import com.cyletra.cape_sdk.clients.DeviceGatewayService
import com.cyletra.cape_sdk.enums.EndpointPaths
import com.cyletra.cape_sdk.enums.HttpMethod
import com.cyletra.cape_sdk.event.EventBuilder
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.EventCode
import com.cyletra.cape_sdk.models.Pcap
import com.cyletra.cape_sdk.models.PcapResponse
import com.cyletra.cape_sdk.testing.triage.IssueStore
import com.cyletra.cape_sdk.utils.Checksum
import com.cyletra.cape_sdk.utils.Http
import com.cyletra.cape_sdk.utils.Jackson
import com.cyletra.cape_sdk.utils.S3
import com.cyletra.cape_sdk.utils.signRequest
import com.cyletra.cape_sdk.utils.extensions.formatForFile
import com.cyletra.cape_sdk.utils.extensions.formatForUpload
import com.cyletra.cape_sdk.utils.extensions.toHex
import com.cyletra.cape_sdk.utils.packetcapture.PcapProcessResponse
import com.cyletra.cape_sdk.wfw.PacketCaptureReader
import com.cyletra.cape_sdk.wfw.WorryFreeWifiException
import io.sentry.Sentry
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection.HTTP_CONFLICT
import java.util.UUID
import retrofit2.Call
import timber.log.Timber

/**
 * Uploads in two steps: create a pcap entity through the gateway, then put the file to the
 * presigned URL it returns. First-attempt failures are stored in IssueStore and retried by
 * uploadFailedPcap.
 */
class PcapUploader (
    private val pcapReader: PacketCaptureReader,
    private val service: DeviceGatewayService,
    private val settings: BaseModel.Settings
) {

    private val issueStore = IssueStore()

    /**
     * Prepare the output for the pcap and upload the output for a pcap
     *
     * @param issueUid  The issue identifier that uses the input pcap
     * @param fileName  The filename of the input pcap
     * @param isRetry   True if this function call is a retry call on the pcap. Default: false
     *
     * @return The result of the upload for the pcap
     */
    fun preparePcapAndUpload(issueUid: UUID, fileName: String, isRetry: Boolean = false): PcapProcessResponse {

        // A pcap that cannot be read is never saved for retry, and the response carries no name.
        val pcapFile: File = try {
            Timber.tag("PCAP_ISSUE").i("Trying to retrieve pcap: %s", fileName)
            pcapReader.retrievePcapFile(fileName.formatForFile())
        } catch (e: WorryFreeWifiException) {
            Timber.tag("PCAP_ISSUE").e(e, "Failed to get PCAP file: $fileName")
            return PcapProcessResponse(false, null)
        }

        // IOExceptions from execute, raiseForStatus or the missing body all land here, so a first
        // attempt is stored for retry.
        return try {
            Timber.tag("PCAP_ISSUE").i("Uploading pcap: %s", fileName)
            uploadPcap(issueUid, pcapFile, fileName, isRetry)
        } catch (e: IOException) {
            Timber.tag("PCAP_ISSUE").w(e, "Failed to upload pcap: ${e.localizedMessage} is retry: $isRetry")
            if (!isRetry) { // If we are already retrying then we keep it in the store and move on
                issueStore.saveFailedPcapIssue(issueUid, fileName)
            }
            Sentry.capture(e)
            PcapProcessResponse(false, fileName)
        }
    }

    /**
     * Upload a pcap. Then if the upload is not successful the
     * issueUid will be stored for later attempts.
     *
     * @param issueUid      The issue identifier that uses the input pcap
     * @param pcapFile      The input pcap file
     * @param name          The output filename to use for the pcap
     * @param isRetry       True if this function call is a retry call on the pcap
     */
    private fun uploadPcap(issueUid: UUID, pcapFile: File, name: String, isRetry: Boolean): PcapProcessResponse {
        var success = false
        // The upload only runs when a checksum is produced. Otherwise the result is unsuccessful
        // with the name, and nothing is stored.
        Checksum.SHA256.checksum(pcapFile)?.toHex()?.let {
            val normalName = name.formatForUpload()
            val request = Pcap(fileUid = normalName)

            val path = String.format(EndpointPaths.POST_PCAP.path, settings.deviceUid)
            // The signature covers the method, path and JSON body, so the request passed to
            // postPcap must be the same object serialised here.
            val signature = signRequest(settings.deviceAccessToken, HttpMethod.POST, path, null, Jackson.toJson(request))
            val requestCall: Call<PcapResponse> = service.postPcap(signature, settings.deviceUid, request)

            val result = requestCall.execute()
            // 409 means an entity with this name already exists. It is treated as finished: the
            // local file and any stored entry are removed, but success stays false.
            if (result.code() == HTTP_CONFLICT) {
                Timber.tag("PCAP_ISSUE").i("Pcap entity %s already exists for issue %s. Skipping upload", name, issueUid)
                pcapEvent(EventCode.TRIAGE_PCAP_EX,
                    "Pcap entity $name already exists for issue $issueUid. Skipping upload")

                // If the result code indicates a pcap already existed, we have to delete both
                // the actual pcap file and remove from the failedPcaps file
                pcapReader.deletePcapFile(name.formatForFile())
                deleteSavedPcapEntry(name, isRetry)
            } else {
                Http.raiseForStatus(result)
                val response = result.body() ?: throw IOException(
                    "Could not obtain the presigned upload url from server response")
                // For example, name "abc" is uploaded as "pcap-abc.zip".
                val fileName = "pcap-$name.zip"
                Timber.tag("PCAP_ISSUE").i("Created pcap entity %s for issue %s", response.uid, issueUid)

                // Attempt upload
                val uploadResult = S3.uploadPresigned(pcapFile, response.url!!, fileName, response.encrypted)
                if (uploadResult.isSuccessful) {
                    success = true
                    // Upload was success so we can delete the pcap file and remove from failedPcaps file
                    pcapReader.deletePcapFile(name.formatForFile())
                    deleteSavedPcapEntry(name, isRetry)
                } else {
                    // The local file is kept so that a later retry can read it again.
                    Timber.e("PCAP_ISSUE: Failed to upload pcap, saving for next run")
                    if (!isRetry) { // If we are already retrying then we keep it in the store and move on
                        issueStore.saveFailedPcapIssue(issueUid, name)
                    }
                }
            }
        }

        return PcapProcessResponse(success, name)
    }

    /**
     * Retrieves all failed pcap issues from the issue store and attempts to upload them
     * If they are still unsuccessful they stay in the store
     */
    fun uploadFailedPcap() {
        // Keys are issue uids and values are pcap file names.
        val failedPcapIssues = issueStore.retrieveFailedPcapIssues()
        if (failedPcapIssues.isNotEmpty()) {
            Timber.i("PCAP_ISSUE: ${failedPcapIssues.size} pcaps failed to upload. Reattempting upload")
            for (entry in failedPcapIssues.entries) {
                Timber.i("PCAP_ISSUE: name: ${entry.value} uuid: ${entry.key}")
                // isRetry=true stops failures from being saved again, and a success deletes the
                // stored entry by name.
                preparePcapAndUpload(entry.key, entry.value, isRetry = true)
            }
        }
    }

    /**
     * Only retries have a stored entry to remove, because first attempts that succeed were never
     * saved.
     */
    private fun deleteSavedPcapEntry(name: String, isRetry: Boolean) {
        if (isRetry) {
            issueStore.deleteFailedPcapIssue(name)
        }
    }

    private fun pcapEvent(code: EventCode, customMsg: String) {
        EventBuilder.buildPcapEvent(
            eventCode = code,
            customMessage = customMsg)
    }
}
