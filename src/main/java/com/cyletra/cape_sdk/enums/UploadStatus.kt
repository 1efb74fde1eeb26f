/*
 * Gives three upload states fixed integer codes from 1 to 3.
 */
package com.cyletra.cape_sdk.enums

enum class UploadStatus(val status: Int) {
    UPLOADED(1), UPLOADING(2), NOT_UPLOADED(3)
}
