/*
 * Computes HMAC-SHA256 and SHA-256 digests as hex text.
 */
package com.cyletra.cape_sdk.utils

import com.cyletra.cape_sdk.utils.extensions.toBytes
import com.cyletra.cape_sdk.utils.extensions.toHex
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

fun hmacSha256(message: ByteArray, key: ByteArray): ByteArray {
    val algorithm = "HmacSHA256"
    val mac = Mac.getInstance(algorithm)
    mac.init(SecretKeySpec(key, mac.algorithm))
    // The returned bytes come from the MAC's hex text via toHex and toBytes, not the raw MAC
    // bytes.
    return mac.doFinal(message).toHex().toBytes()
}

fun String.checksum(): String {
    return sha256()
}

fun String.sha256(): String {
    return hashString(this, "SHA-256")
}

private fun hashString(input: String, algorithm: String): String {
    return MessageDigest
        .getInstance(algorithm)
        .digest(input.toBytes())
        .fold("") { hex, byte -> hex + "%02x".format(byte) }
}
