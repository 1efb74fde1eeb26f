/*
 * Computes a file's digest with the chosen algorithm by streaming it through MessageDigest in
 * 4096-byte blocks, returning null if opening, reading or algorithm lookup throws.
 */
package com.cyletra.cape_sdk.utils

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

enum class Checksum(
    private val algorithm: String
) {
    MD5("MD5"),
    SHA1("SHA1"),
    SHA256("SHA-256"),
    SHA512("SHA-512");

    fun checksum(input: File): ByteArray? {
        return try {
            FileInputStream(input).use {
                val digest = MessageDigest.getInstance(algorithm)
                val block = ByteArray(4096)
                while (true) {
                    val length = it.read(block)
                    // read returns -1 at end of file, which ends the loop; only the bytes actually
                    // read are passed to the digest.
                    if (length <= 0) {
                        break
                    }
                    digest.update(block, 0, length)
                }
                digest.digest()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
