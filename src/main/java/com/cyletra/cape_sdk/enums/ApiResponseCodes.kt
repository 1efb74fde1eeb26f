/*
 * Maps one named response code to its numeric HTTP status, 304.
 */
package com.cyletra.cape_sdk.enums

enum class ApiResponseCodes(val code: Int) {
    NOT_MODIFIED(304)
}
