package com.cyletra.cape_sdk.utils.extensions

import java.util.Base64

/**
 * Decodes base64 text given as its bytes; line breaks and other characters outside the
 * alphabet are skipped.
 */
fun ByteArray.decodeBase64(): ByteArray = Base64.getMimeDecoder().decode(this)

/**
 * Base64 of the string's UTF-8 bytes as Python's base64.encodebytes writes it (lines of 76
 * characters joined by '\n'), less its final newline.
 */
fun String.pythonEncodeBase64ToByteArray(): ByteArray =
    Base64.getMimeEncoder(76, byteArrayOf('\n'.code.toByte())).encode(toBytes())
