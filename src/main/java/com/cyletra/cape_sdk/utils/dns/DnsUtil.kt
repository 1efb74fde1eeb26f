package com.cyletra.cape_sdk.utils.dns

import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.utils.Jackson
import org.minidns.DnsClient
import org.minidns.record.Record
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import timber.log.Timber

object DnsUtil {
    private const val TAG = "DnsUtil"

    /**
     * One shared client without a cache, so every query asks the chosen server. Its settings are
     * changed on every queryDns call.
     */
    private val client = DnsClient(null)

    private fun removeBlackList(wifiHelper: WifiHelper) {
        wifiHelper.dhcpFields.primaryDns?.let { DnsClient.removeBlacklistedDnsServer(it) }
        wifiHelper.dhcpFields.secondaryDns?.let { DnsClient.removeBlacklistedDnsServer(it) }
    }

    /**
     * Queries DNS for a specified domain.
     *
     * @param wifiHelper The WifiHelper object containing DHCP fields.
     * @param domain The domain to query.
     * @param dnsServer The DNS server to use.
     * @param enableDnsSec Whether to enable DNSSEC.
     * @return A Triple containing a Boolean indicating success, a Duration representing the query time, and a String with the response details.
     */
    fun queryDns(
        wifiHelper: WifiHelper,
        domain: String,
        dnsServer: String,
        enableDnsSec: Boolean
    ): Triple<Boolean, Duration?, String> {
        // The DHCP-provided servers are blacklisted so the query goes to dnsServer. If dnsServer
        // is one of them, the next line lifts its blacklisting.
        wifiHelper.dhcpFields.primaryDns?.let { DnsClient.addBlacklistedDnsServer(it) }
        wifiHelper.dhcpFields.secondaryDns?.let { DnsClient.addBlacklistedDnsServer(it) }
        DnsClient.removeBlacklistedDnsServer(dnsServer)
        // Turns off the client's hardcoded fallback servers, so no fixed server is used in place
        // of the chosen one.
        client.setUseHardcodedDnsServers(false)
        client.setAskForDnssec(enableDnsSec)

        return queryDnsRecord(wifiHelper, domain, Record.TYPE.A)
    }

    /**
     * Queries DNS for a specified domain and record type.
     *
     * @param wifiHelper The WifiHelper object containing DHCP fields.
     * @param domain The domain to query.
     * @param recordType The type of DNS record to query.
     * @return A Triple containing a Boolean indicating success, a Duration representing the query time, and a String with the response details.
     */
    private fun queryDnsRecord(
        wifiHelper: WifiHelper,
        domain: String,
        recordType: Record.TYPE
    ): Triple<Boolean, Duration?, String> {
        try {
            val startTime = Instant.now()
            val response = client.query(domain, recordType)
            val endTime = Instant.now()
            val timeElapsed = Duration.between(startTime, endTime)
            Timber.d("$TAG Query time: ${timeElapsed.toMillis()}")

            // An empty answer becomes null, so the success flag ends up false.
            val list = response.response.answerSection.ifEmpty { null }
            // Success needs at least one answer record of the requested type. For example, an
            // answer holding only a CNAME for an A query counts as false.
            val boolean = list?.map { it.type }?.contains(recordType)
            Timber.d("$TAG Successful : $boolean")
            Timber.d("$TAG AnswerSection: ${Jackson.toJson(response.response.answerSection)}")

            // The blacklist is lifted on both the success and exception paths, so later lookups
            // can use the DHCP servers again.
            removeBlackList(wifiHelper)
            return Triple(
                boolean ?: false,
                timeElapsed,
                Jackson.toJson(response.response.answerSection)!!
            )
        } catch (e: Exception) {
            Timber.e("$TAG Exception $e")
            removeBlackList(wifiHelper)
            // On failure the duration is null and the third value carries the exception text
            // instead of JSON.
            return Triple(false, null, e.toString())
        }
    }
}
