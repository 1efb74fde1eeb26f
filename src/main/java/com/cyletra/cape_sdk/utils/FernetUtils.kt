package com.cyletra.cape_sdk.utils

import com.cyletra.cape_sdk.utils.extensions.toUtf8String
import com.macasaet.fernet.Key
import com.macasaet.fernet.Token
import com.macasaet.fernet.Validator
import java.time.Duration
import java.time.temporal.TemporalAmount
import java.util.function.Function

/**
 * Provisioning data from a managed configuration is set long before it is read, so its age
 * is not limited.
 */
private val provisioningDataValidator = object : Validator<ByteArray> {
    override fun getTimeToLive(): TemporalAmount = Duration.ofDays(36500)
    override fun getTransformer(): Function<ByteArray, ByteArray> = Function { it }
}

fun getProvisioningData(fernetKey: String, fernetEncodedData: String): String {
    val secret: Key = Key(fernetKey)
    // Errors from validateAndDecrypt reach the caller; the plaintext is read as UTF-8.
    return Token.fromString(fernetEncodedData)
        .validateAndDecrypt(secret, provisioningDataValidator)
        .toUtf8String()
}
