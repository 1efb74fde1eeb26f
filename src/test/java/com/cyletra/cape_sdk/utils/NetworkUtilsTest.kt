/*
 * Runs the DNS, ping and telnet utilities against local targets. queryDns returns a found flag,
 * the elapsed time and the answer, and the gateway logs each lookup. executePing counts ICMP
 * replies, and in port_open mode it throws IOException for a closed port. telnet reports whether
 * the expected prompt arrived.
 */
package com.cyletra.cape_sdk.utils

import com.cyletra.cape_sdk.DeviceRule
import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.utils.dns.DnsUtil
import com.cyletra.cape_sdk.utils.telnet.telnet
import gateway.DeviceGateway
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The DNS, ping and telnet utilities against the stand-in's targets. */
@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    @get:Rule val device = DeviceRule()

    @Test
    fun dnsAnswersTheLookupDomainAndNotAnUnknownName() {
        val wifi = WifiHelper.getInstance(device.context)
        // answer is used as the assertion message, so a failed lookup shows what came back.
        val (found, elapsed, answer) = DnsUtil.queryDns(wifi, DeviceGateway.LOOKUP_DOMAIN, DeviceGateway.DNS_ADDRESS, false)
        assertTrue(answer, found)
        assertTrue(elapsed != null)
        assertFalse(DnsUtil.queryDns(wifi, "unknown.test", DeviceGateway.DNS_ADDRESS, false).first)
        // asked again, the server answers again
        assertTrue(DnsUtil.queryDns(wifi, DeviceGateway.LOOKUP_DOMAIN, DeviceGateway.DNS_ADDRESS, false).first)
        // Two logged queries for the lookup domain show that the second lookup reached the server
        // and was not served from a cache. The unknown.test query doesn't count.
        assertEquals(2, device.gateway.requests.count { it.startsWith("DNS ${DeviceGateway.LOOKUP_DOMAIN}") })
    }

    @Test
    fun pingCountsEchoesAndATcpPingOfAClosedPortFails() = runBlocking {
        val icmp = executePing("ping", "127.0.0.1", null, 3)
        assertEquals(3, icmp.mtrReceivedPackets)
        // Port 0 binds a free port and use closes it again, leaving a port number nothing listens
        // on.
        val closedPort = ServerSocket(0).use { it.localPort }
        // runCatching turns the expected throw into a value, so the test can check its type
        // instead of failing.
        val failure = runCatching { executePing("port_open", "127.0.0.1", closedPort, 2) }.exceptionOrNull()
        assertTrue(failure is IOException)
    }

    /**
     * The timeout bounds the whole test in case a telnet call blocks waiting for data.
     */
    @Test(timeout = 60_000)
    fun telnetFindsThePromptAndMissesAnother() {
        assertTrue(telnet("127.0.0.1", device.gateway.telnetPort(), DeviceGateway.PROMPT).first)
        assertFalse(telnet("127.0.0.1", device.gateway.telnetPort(), "password:").first)
        // a server that shows its prompt and waits for input: found, and the connection closed
        ServerSocket(0).use { server ->
            val closed = CompletableFuture.supplyAsync {
                // The server writes the prompt and then blocks on read(), which returns -1 only
                // when the client closes its end. So closed is true only if telnet hung up after
                // finding the prompt.
                server.accept().use { it.getOutputStream().write(DeviceGateway.PROMPT.toByteArray()); it.getInputStream().read() == -1 }
            }
            assertTrue(telnet("127.0.0.1", server.localPort, DeviceGateway.PROMPT).first)
            // The 5 s bound on get turns a telnet that never closes into a failure instead of a
            // hang.
            assertTrue(closed.get(5, TimeUnit.SECONDS))
        }
    }
}
