package com.cyletra.cape_sdk.utils

import com.cyletra.cape_sdk.utils.extensions.toUtf8String
import com.cyletra.cape_sdk.utils.fernet.Key
import com.cyletra.cape_sdk.utils.fernet.Token

fun getProvisioningData(fernetKey: String, fernetEncodedData: String): String {
    val secret: Key = Key(fernetKey)
    // Errors from validateAndDecrypt reach the caller; the plaintext is read as UTF-8.
    return Token.fromString(fernetEncodedData)
        .validateAndDecrypt(secret)
        .toUtf8String()
}
