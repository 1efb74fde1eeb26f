/*
 * Interceptor that puts one fixed Content-Type header on every outgoing request before passing it
 * down the OkHttp chain.
 */
package com.cyletra.cape_sdk.clients

import java.io.IOException
import kotlin.jvm.JvmStatic
import okhttp3.Interceptor
import okhttp3.Response

class ContentTypeInterceptor(private val contentType: String) : Interceptor {
  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    // header() replaces any Content-Type already on the request rather than adding a second one.
    val contentTypeRequest = chain.request().newBuilder()
      .header("Content-Type", contentType)
      .build()
    return chain.proceed(contentTypeRequest)
  }

  companion object {
    private const val CONTENT_TYPE_JSON = "application/json"

    @JvmStatic
    fun json(): ContentTypeInterceptor {
      return ContentTypeInterceptor(CONTENT_TYPE_JSON)
    }
  }
}
