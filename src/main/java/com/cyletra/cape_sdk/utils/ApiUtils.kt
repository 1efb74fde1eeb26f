package com.cyletra.cape_sdk.utils

import com.cyletra.cape_sdk.enums.HttpMethod
import com.cyletra.cape_sdk.utils.extensions.pythonEncodeBase64ToByteArray
import com.cyletra.cape_sdk.utils.extensions.toBytes
import com.cyletra.cape_sdk.utils.extensions.toUtf8String
import com.cyletra.cape_sdk.utils.extensions.unHex
import timber.log.Timber

const val VERSION = "V1"

internal fun sign(message: ByteArray, key: ByteArray): ByteArray {
    return hmacSha256(message, key)
}

/**
 * accessToken must hold at least 64 bytes, or copyOfRange throws: bytes 0-31 are the signing key
 * and bytes 32-63 the verification key.
 */
internal fun getSigningKey(accessToken: ByteArray, date: String?): ByteArray {
    val signingKey = accessToken.copyOfRange(0, 32)
    val verificationKey = accessToken.copyOfRange(32, 64)
    val prefix = VERSION.toBytes() + signingKey

    // The date is part of the derived key, so signer and verifier must use the same date string.
    val signingKeyDerivative = (date ?: currentUtcDate()).toBytes()

    // The date is signed with "V1" plus the signing key, and that result keys the signature of the
    // verification key.
    return sign(verificationKey, sign(signingKeyDerivative, prefix))
}

/**
 * Convert the request into canonicalize format.
 * @param verb HTTP request method.
 * @param path The request URI, without query parameters.
 * @param queryParams The query parameters.
 * @param payload The request payload.
 * @return The canonical representation.
 */
internal fun getCanonicalRepresentation(
    verb: HttpMethod,
    path: String,
    queryParams: HashMap<String, String>? = null,
    payload: String? = null
): ByteArray {
    var buffer = ("".toByteArray()
            + VERSION.toBytes()
            + '|'.code.toByte() // 7C pipe
            + verb.method.toBytes()
            + '|'.code.toByte() // 7C pipe
            + path.toBytes()
            + '|'.code.toByte() // 7C pipe
            )
    if (queryParams != null) {
        // Keys are sorted so the map's iteration order never changes the signature. Each pair is
        // written as "&key=base64(value)\n".
        for ((key, value) in queryParams.toSortedMap()) {
            buffer = (buffer
                    + '&'.code.toByte()
                    + key.toBytes()
                    + '='.code.toByte()
                    + value.pythonEncodeBase64ToByteArray()
                    + '\n'.code.toByte()
                    )
        }
    }
    // The pipes are written even with no query or payload, e.g. "V1|<method>|/x|||".
    buffer += '|'.code.toByte() // 7C pipe
    if (payload != null) {
        buffer = (buffer
                + payload.pythonEncodeBase64ToByteArray()
                + '\n'.code.toByte()
                )
    }
    buffer += '|'.code.toByte() // 7C pipe
    return buffer
}

/**
 * Provide the signature of the request to the CAPE server.
 * @param accessToken The string representation of the access key in hexadecimal format.
 * @param verb HTTP request method.
 * @param path The request URI, without query parameters.
 * @param queryParams The query parameters.
 * @param payload The request payload.
 * @param date The date used to derive the signing key; the current UTC date when null.
 * @return The generated signature as a string.
 */
internal fun signRequest(
    accessToken: String,
    verb: HttpMethod,
    path: String,
    queryParams: HashMap<String, String>?,
    payload: String? = null,
    date: String? = null,
): String {
    val signingKey = getSigningKey(
        accessToken = accessToken.unHex(),
        date = date
    )
    val signature = sign(
        message = getCanonicalRepresentation(verb, path, queryParams, payload),
        key = signingKey
    )
    Timber.d("X-Signature: ${signature.toUtf8String()}")
    return signature.toUtf8String()
}
