/*
 * Lists three HTTP methods with uppercase verb strings, passed when signing requests.
 */
package com.cyletra.cape_sdk.enums

enum class HttpMethod(val method: String) {
    POST("POST"),
    GET("GET"),
    PUT("PUT")
}
