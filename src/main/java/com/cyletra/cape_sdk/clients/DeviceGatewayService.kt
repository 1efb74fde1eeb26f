/*
 * Declares the device gateway's HTTP endpoints as a Retrofit interface: provisioning,
 * configuration, tests, update checks, uploads of results, events and issues, and packet-capture
 * upload URLs. Suspend methods are called from coroutines, while the methods returning Call leave
 * the caller to execute or enqueue them. Most endpoints carry the device UID in the path and a
 * request signature in the X-Signature header.
 */
package com.cyletra.cape_sdk.clients

import com.cyletra.cape_sdk.models.AppVersionResponse
import com.cyletra.cape_sdk.models.AuthenticationRequest
import com.cyletra.cape_sdk.models.AuthenticationResponse
import com.cyletra.cape_sdk.models.AutoConfigRequest
import com.cyletra.cape_sdk.models.AutoConfigResponse
import com.cyletra.cape_sdk.models.CredentialsResponse
import com.cyletra.cape_sdk.models.DeviceConfig
import com.cyletra.cape_sdk.models.DeviceConfigurationRequest
import com.cyletra.cape_sdk.models.Event
import com.cyletra.cape_sdk.models.Issue
import com.cyletra.cape_sdk.models.Pcap
import com.cyletra.cape_sdk.models.PcapResponse
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.models.TestTask
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface DeviceGatewayService {
  // ----- PROVISIONING ------
  @POST("provision-zebra-device")
  suspend fun authenticateDevice(@Body authenticationRequest: AuthenticationRequest): AuthenticationResponse

  /**
   * Only the device UID is sent, as a path segment, with no body and no signature header.
   */
  @POST("api/devices/provision-zebra-device/{uid}/credentials")
  suspend fun retrieveDeviceCredentials(@Path("uid") deviceUid: String): CredentialsResponse

  // ----- CONFIGURATION ------
  @POST("/configure-device")
  suspend fun configureDevice(
    @Header("X-device-uid") deviceUid: String,
    @Body deviceConfigurationRequest: DeviceConfigurationRequest
  ): Response<Void>

  /**
   * A path with a leading slash resolves from the host root, so any path segment in the base URL
   * is dropped for it, unlike relative paths such as the one in getConfig.
   */
  @GET("/device/{device_uid}/connectivity")
  suspend fun deviceGatewayConnectivity(
    @Header("X-Signature") signature: String,
    @Path("device_uid") deviceUid: String
  ): String

  /**
   * Returning Response<Void> lets the caller read the status code of a bodiless reply, whereas a
   * suspend method returning a plain body type throws on a non-2xx response.
   */
  @PUT("/device/{device_uid}/status")
  suspend fun runTest(
    @Path("device_uid") deviceUid: String,
    @Header("X-Signature") signature: String,
    @Body testTask: TestTask
  ): Response<Void>

  /**
   * Retrofit omits the X-Config-Hash header entirely when configHash is null, while the version
   * header is always sent.
   */
  @GET("device/{device}/config")
  fun getConfig(
    @Header("X-Signature") signature: String,
    @Header("X-Config-Version") configVersion: Int,
    @Header("X-Config-Hash") configHash: String?,
    @Path("device") deviceUid: String
  ): Call<DeviceConfig>

  // ----- UPDATES ------
  @GET("/device/android/latest-version")
  suspend fun retrieveAppLatestVersion(): AppVersionResponse

  @POST("/device/{device_uid}/ssids")
  suspend fun autoConfigNetwork(
    @Header("X-Signature") signature: String,
    @Path("device_uid") deviceUid: String,
    @Body autoConfigRequest: AutoConfigRequest
  ): AutoConfigResponse

  // ----- SYNC ------
  // Results of every test type in one list; Retrofit rejects wildcard types, so the list is of Any
  @POST("device/{device}/test-result")
  fun postTestResults(@Header("X-Signature") signature: String,
                      @Path("device") deviceUid: String, @Body testResults: List<@JvmSuppressWildcards Any>): Call<Void>

  /**
   * Each upload method returns a Call, so the caller chooses synchronous or queued execution and
   * handles the outcome itself.
   */
  @POST("device/{device}/event")
  fun postEvents(@Header("X-Signature") signature: String,
                 @Path("device") deviceUid: String,
                 @Body events: List<Event>
  ): Call<Void>

  @POST("device/{device}/issue")
  fun postIssues(@Header("X-Signature") signature: String,
                 @Path("device") deviceUid: String, @Body issues: List<Issue>): Call<Void>

  // ----- PCAP ------
  @POST("device/{device}/issue/actions/generate-direct-upload-url")
  fun postPcap(@Header("X-Signature") signature: String,
               @Path("device") deviceUid: String,
               @Body pcap: Pcap): Call<PcapResponse>
}
