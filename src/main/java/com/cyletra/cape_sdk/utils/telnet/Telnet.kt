package com.cyletra.cape_sdk.utils.telnet

import com.cyletra.cape_sdk.utils.extensions.toUtf8String
import java.io.IOException
import org.apache.commons.net.telnet.TelnetClient
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import timber.log.Timber

/**
 * 5 * 60 * 1000 ms = 300,000 ms, so a connect attempt can block for up to five minutes.
 */
private const val TELNET_CONNECT_TIMEOUT = 5 * 60 * 1000

/**
 * One client shared by every call, so calls must not overlap.
 */
private val telnetClient = TelnetClient()

@Throws(IOException::class)
fun telnet(remoteIp: String, remotePort: Int, promptText: String?): Pair<Boolean, Duration> {

    telnetClient.apply { connectTimeout = TELNET_CONNECT_TIMEOUT }

    val start = Instant.now()
    telnetClient.connect(remoteIp, remotePort)

    val dataInputStream = telnetClient.inputStream
    // readBytes() returns only once the remote side closes the stream.
    val buff = dataInputStream.readBytes().toUtf8String()

    // A null or empty prompt becomes "", which every buffer contains, so the check then reports
    // true.
    val promptPassword = if (promptText.isNullOrEmpty()) "" else promptText

    return try {
        Pair(buff.contains(promptPassword), Duration.between(start, Instant.now()))
    } catch (e: Exception) {
        Timber.e("Telnet Search: ${e.message}")
        telnetClient.disconnect()
        Pair(false, Duration.between(start, Instant.now()))
    }
}
