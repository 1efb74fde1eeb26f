/*
 * Runs an ICMP or TCP ping against a host and turns the library's statistics into one PingResult.
 * executePing suspends the caller and picks doIcmpPing when pingType is exactly "ping", and
 * doTcpPing for any other value. Each branch passes a PingListener whose onFinished resumes the
 * caller with the result and whose onError resumes it with the exception. Both workers report
 * library errors, and exceptions thrown while starting the ping, through that listener, so the
 * suspended caller is resumed on failure as well as on success.
 */
package com.cyletra.cape_sdk.utils

import com.cyletra.cape_sdk.callbacks.PingListener
import com.cyletra.cape_sdk.enums.PingType
import com.cyletra.cape_sdk.models.ping.PingResult
import com.qiniu.android.netdiag.TcpPing
import com.stealthcopter.networktools.Ping
import com.stealthcopter.networktools.ping.PingStats
import timber.log.Timber
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

const val TAG = "PingUtils"
/**
 * Default count used by executePing when the caller does not pass numberOfPings.
 */
const val NUMBER_OF_PINGS = 20

/**
 * numberOfPings, and port on the TCP path, are asserted non-null with !!, so passing null for
 * either throws NullPointerException out of this call.
 */
suspend inline fun executePing(pingType: String, hostname: String, port: Int?, numberOfPings: Int? = NUMBER_OF_PINGS): PingResult {
  return suspendCoroutine{
    // Only the exact string "ping" selects ICMP; "tcp", an empty string or any other text falls
    // through to the TCP branch, which then needs a port.
    if (pingType == "ping") {
      doIcmpPing(hostname, object : PingListener {
        override fun onFinished(result: PingResult) {
          it.resume(result)
        }

        override fun onError(exception: Exception) {
          it.resumeWithException(exception)
        }
      }, numberOfPings!!)
    } else {
      doTcpPing(hostname, port!!, object : PingListener {
        override fun onFinished(result: PingResult) {
          it.resume(result)
        }

        override fun onError(exception: Exception) {
          it.resumeWithException(exception)
        }
      }, numberOfPings!!)
    }
  }
}

fun doIcmpPing(hostname: String, pingListener: PingListener, numberOfPings: Int) {
  try {
    // Each probe waits at most 1000 ms; onResult only logs single replies, and the result is built
    // once the library hands over the totals in onFinished.
    Ping.onAddress(hostname)
      .setTimeOutMillis(1000)
      .setTimes(numberOfPings)
      .doPing(object : Ping.PingListener {
        override fun onResult(pingResult: com.stealthcopter.networktools.ping.PingResult) {
          Timber.d("$TAG: ICMP ping: ${Jackson.toJsonPretty(pingResult)}")
        }

        override fun onFinished(pingStats: PingStats) {
          Timber.d("$TAG ICMP ping: ${Jackson.toJsonPretty(pingStats)}")
          // The received count is derived rather than reported: 20 pings with 3 packets lost gives
          // 20 sent, 17 received and 3 lost, with the Long counts narrowed to Int.
          val pingResult = PingResult(
              "PING",
              hostname,
              PingType.ICMP_PING.type,
              pingStats.noPings.toInt(),
              (pingStats.noPings - pingStats.packetsLost).toInt(),
              pingStats.packetsLost.toInt(),
              pingStats.averageTimeTaken,
              pingStats.minTimeTaken,
              pingStats.maxTimeTaken,
              pingStats.averageJitter
          )

          pingListener.onFinished(pingResult)
        }

        override fun onError(exception: Exception) {
          Timber.e("$TAG: ICMP Ping error 1: ${exception.message} exception: $exception")
          pingListener.onError(exception)
        }
      })
  } catch (e: Exception) {
    // Catches failures thrown while setting up the ping, so the waiting coroutine is resumed with
    // the error instead of staying suspended.
    Timber.e("$TAG: ICMP Ping error 2: ${e.message} exception: $e")

    pingListener.onError(e)
  }
}

fun doTcpPing(hostname: String, port: Int, pingListener: PingListener, numberOfPings: Int) {
  try {
    // The first lambda only receives progress text for logging; the second receives the final
    // Result and decides success or failure by its code.
    TcpPing.start(hostname, port, numberOfPings, {
      Timber.d("TCP Ping: $it")
    }) { result: TcpPing.Result ->
      when (result.code) {
        0 -> {
          Timber.d("$TAG: TCP_ping: ${Jackson.toJsonPretty(result)}")

          // The target is recorded as host:port, so a host pinged on port 443 reads as "host:443";
          // with count 20 and dropped 3, received is 17.
          val pingResult = PingResult(
              "PING",
              "$hostname:$port",
              PingType.TCP_PING.type,
              result.count,
              result.count - result.dropped,
              result.dropped,
              result.avgTime,
              result.minTime,
              result.maxTime,
              result.avgJitter
          )

          pingListener.onFinished(pingResult)
        }
        -1 -> {
          Timber.e("$TAG: TCP_ping: Unknown error -- Code: ${result.code}")

          pingListener.onError(Exception(Jackson.toJsonPretty(result)))
        }
        -2 -> {
          Timber.e("$TAG: TCP_ping: Unknown error -- Code: ${result.code}")

          pingListener.onError(IOException(Jackson.toJsonPretty(result)))
        }
        -3 -> {
          Timber.e("$TAG: TCP_ping: Unknown error -- Code: ${result.code}")

          pingListener.onError(SocketTimeoutException(Jackson.toJsonPretty(result)))
        }
        -4 -> {
          Timber.e("$TAG: TCP_ping: Unknown error -- Code: ${result.code}")

          pingListener.onError(UnknownHostException(Jackson.toJsonPretty(result)))
        }
        else -> {
          Timber.e("$TAG: TCP_ping: Unknown error -- Code: ${result.code}")

          pingListener.onError(Exception(Jackson.toJsonPretty(result)))
        }
      }
    }
  } catch (e: Exception) {
    Timber.e("$TAG: TCP_ping: ${e.message}  exception: $e")

    pingListener.onError(e)
  }
}
