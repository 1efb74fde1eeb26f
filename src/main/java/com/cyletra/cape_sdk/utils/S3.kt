/*
 * Uploads a file with an HTTP PUT to a presigned URL and records the outcome as a pcap event.
 * uploadPresigned builds the request, optionally asks for AES256 server-side encryption, and names
 * the file through Content-Disposition. It then runs the call on the calling thread with OkHttp's
 * blocking execute. Finally it hands the response to Http.raiseForStatus before choosing the
 * success or failure event and result.
 */
package com.cyletra.cape_sdk.utils

import com.cyletra.cape_sdk.event.EventBuilder
import com.cyletra.cape_sdk.models.EventCode
import com.cyletra.cape_sdk.models.event_detail.PcapEventDetail
import com.cyletra.cape_sdk.utils.packetcapture.PcapProcessResponse
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import timber.log.Timber
import java.io.File
import java.io.IOException
import java.net.URL

object S3 {
  @Throws(IOException::class)
  fun uploadPresigned(file: File, presignedUrl: URL, filename: String, encrypted: Boolean=false): PcapProcessResponse {
    val httpClient = OkHttpClient()
    val request = Request.Builder()
            .url(presignedUrl)
            .put(file.asRequestBody())
    // The header is added only when encrypted is true; with the default false the request carries
    // no encryption header.
    if (encrypted)
      request.addHeader("x-amz-server-side-encryption", "AES256")

    // filename is placed inside double quotes exactly as passed, so it can differ from the local
    // file's own name.
    request.addHeader("Content-Disposition", """attachment; filename="$filename"""")
    val response = httpClient.newCall(request.build()).execute()
    // Only the status is read, so the body is closed at once and the connection released.
    response.close()
    Http.raiseForStatus(response)
    // Both branches log, add an event through addPcapEvent and return the filename; only the flag,
    // the event code and the custom message differ.
    if (response.isSuccessful){
      Timber.i("PCAP_ISSUE: Successfully uploaded pcap: $filename")
      addPcapEvent(filename = filename, eventCode = EventCode.TRIAGE_PCAP_UPLOADED)

      return PcapProcessResponse(true, filename)
    }
    else{
      Timber.e("PCAP_ISSUE: Could not upload pcap: $filename")
      addPcapEvent(filename = filename, eventCode = EventCode.TRIAGE_PCAP_EX, customMsg = "Could not upload pcap")


      return PcapProcessResponse(false, filename)
    }
  }

  /**
   * customMsg defaults to null, so the success path adds its event with no custom message.
   */
  private fun addPcapEvent(filename: String, eventCode: EventCode, customMsg: String? = null){
    EventBuilder.buildPcapEvent(eventCode = eventCode, eventDetail = PcapEventDetail(pcapName = filename), customMessage = customMsg)
  }
}
