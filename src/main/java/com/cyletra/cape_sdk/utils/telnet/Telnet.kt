package com.cyletra.cape_sdk.utils.telnet

import com.cyletra.cape_sdk.utils.extensions.toUtf8String
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import org.apache.commons.net.telnet.TelnetClient
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import timber.log.Timber

/**
 * 5 * 60 * 1000 ms = 300,000 ms, so a connect attempt can block for up to five minutes.
 */
private const val TELNET_CONNECT_TIMEOUT = 5 * 60 * 1000

/**
 * 10 * 1000 ms: once connected, a server that stays silent this long has sent all it will.
 */
private const val TELNET_READ_TIMEOUT = 10 * 1000

/**
 * One client shared by every call, so calls must not overlap.
 */
private val telnetClient = TelnetClient()

@Throws(IOException::class)
fun telnet(remoteIp: String, remotePort: Int, promptText: String?): Pair<Boolean, Duration> {

    telnetClient.apply { connectTimeout = TELNET_CONNECT_TIMEOUT; defaultTimeout = TELNET_READ_TIMEOUT }

    val start = Instant.now()
    telnetClient.connect(remoteIp, remotePort)

    val dataInputStream = telnetClient.inputStream
    // Reads until the remote side closes the stream or, as a server showing a prompt and waiting
    // for input does, stays silent for the read timeout. The connection is closed either way.
    val received = ByteArrayOutputStream()
    try {
        dataInputStream.copyTo(received)
    } catch (e: SocketTimeoutException) {
        Timber.d("Telnet: nothing more received within the read timeout")
    } finally {
        telnetClient.disconnect()
    }
    val buff = received.toByteArray().toUtf8String()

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
