package com.cyletra.cape_sdk.utils.extensions

/**
 * Converts a byte array to a hexadecimal string.
 *
 * @return the hexadecimal string representation of the byte array.
 */
fun ByteArray.toHex(): String {
    // A negative byte still gives two digits, for example -1 becomes "ff".
    return joinToString("") { "%02x".format(it) }
}

/**
 * Converts a hexadecimal string to a byte array.
 *
 * @return the byte array representation of the hexadecimal string.
 */
fun String.unHex(): ByteArray = ByteArray(this.length / 2) {
    // An odd trailing character is dropped, so "0a1" gives [0x0a]. A non-hex pair throws
    // NumberFormatException.
    this.substring(
        it * 2, it * 2 + 2
    ).toInt(16).toByte()
}

/**
 * Converts a String to it's UTF-8 encoded byte representation.
 *
 * @return the byte array representation of the string.
 */
fun String.toBytes(): ByteArray = this.toByteArray(charset = Charsets.UTF_8)

/**
 * Converts a byte array to a UTF-8 encoded string.
 *
 * @return The UTF-8 string representation of the byte array.
 */
fun ByteArray.toUtf8String(): String = String(this, Charsets.UTF_8)

/**
 * Formats the string for upload by replacing underscores with hyphens.
 *
 * @return The formatted string.
 */
fun String.formatForUpload(): String {
    return this.replace("_", "-")
}

/**
 * Formats the string for use as a file name by replacing hyphens with underscores.
 *
 * @return The formatted string.
 */
fun String.formatForFile(): String {
    return this.replace("-", "_")
}

/**
 * Checks if the string appears to be a MAC address.
 *
 * @return `true` if the string matches the MAC address pattern; `false` otherwise.
 */
fun String.isMacAddress(): Boolean {
    // matches() needs the whole string to fit. Only colon separators pass: "aa:bb:cc:dd:ee:ff" is
    // true, "aa-bb-cc-dd-ee-ff" is false.
    val regex = Regex("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")
    return this.matches(regex)
}
