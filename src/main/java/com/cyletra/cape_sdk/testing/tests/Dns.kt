package com.cyletra.cape_sdk.testing.tests

import android.content.Context
import android.util.Patterns

import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.data.preferences.AppPreferencesManager
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.utils.dns.DnsUtil

abstract class Dns : Test<TestResult.Dns>() {

    abstract val context: Context?
    abstract val dnsServer: String?
    abstract val wifiHelper: WifiHelper

    companion object {
        const val TAG = "DnsTest"
    }

    /**
     * Returns null rather than a result when no server is set. context and common must be non-null
     * on every later path, since both are asserted with !!.
     */
    override fun execute(common: BaseModel.Common?): TestResult.Dns? {
        if (dnsServer == null) {
            return null
        }

        // Obtain the domain from the shared preferences, this will not be null at this point
        val lookUpDomain = AppPreferencesManager.getInstance(context!!).lookUpDomain!!
        // The preference stores the opposite flag, so disableEdns set to false means the query
        // uses EDNS.
        val useEDNS = !AppPreferencesManager.getInstance(context!!).disableEdns

        // A lookup domain that is itself an IP literal fails here before any query is sent, with
        // no response detail attached.
        if (Patterns.IP_ADDRESS.matcher(lookUpDomain).matches()) {
            return TestResult.Dns.failed(
                    common!!,
                    dnsServer!!,
                    FarshotError.Dns.IpAddress(Throwable()),
                    null
            )
        }

        if (dnsServer == "0.0.0.0") {
            return TestResult.Dns.failed(
                    common!!,
                    dnsServer!!,
                    FarshotError.Dns.InvalidServerAddress(Throwable()),
                    null
            )
        }

        // The query returns three parts. The first is the success flag, the second is passed to
        // succeeded, and the third is failure text, used both as the Throwable message and as the
        // result's last field.
        val requestResult = DnsUtil.queryDns(wifiHelper, lookUpDomain, dnsServer!!, useEDNS)
        return if (requestResult.first) {
            TestResult.Dns.succeeded(common!!, dnsServer!!, requestResult.second)
        } else {
            TestResult.Dns.failed(
                    common!!,
                    dnsServer!!,
                    FarshotError.Dns.Generic(Throwable(requestResult.third)),
                    requestResult.third
            )
        }
    }
}
