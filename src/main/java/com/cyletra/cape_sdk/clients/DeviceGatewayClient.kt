/*
 * Builds the Retrofit proxy for the device gateway API. It uses an OkHttp client carrying the JSON
 * content-type interceptor and a logging interceptor, a base URL read from string resources, and
 * Jackson for converting bodies. Each call builds a new client and a new service.
 */
package com.cyletra.cape_sdk.clients

import android.content.Context
import android.content.pm.ApplicationInfo
import com.cyletra.cape_sdk.R
import com.cyletra.cape_sdk.utils.Jackson
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

object DeviceGatewayClient {
  @JvmStatic
  fun buildService(context: Context): DeviceGatewayService {

    // Interceptors run in the order added, so the logger sees requests with the Content-Type
    // header already set.
    val builder = OkHttpClient.Builder()
      .addInterceptor(ContentTypeInterceptor.json())

    val loggingInterceptor = HttpLoggingInterceptor()
    // Bodies carry credentials, so they are logged only in a debuggable build; the signature never.
    loggingInterceptor.level = if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
      HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.BASIC
    loggingInterceptor.redactHeader("X-Signature")
    builder.addInterceptor(loggingInterceptor)

    return Retrofit.Builder()
      .baseUrl(context.getString(R.string.BASE_URL))
      .client(builder.build())
      .addConverterFactory(JacksonConverterFactory.create(Jackson.createDefaultMapper()))
      .build()
      .create(DeviceGatewayService::class.java)
  }
}
