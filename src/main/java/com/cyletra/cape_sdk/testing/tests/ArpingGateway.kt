package com.cyletra.cape_sdk.testing.tests

import com.cyletra.cape_sdk.WifiHelper
import com.cyletra.cape_sdk.models.BaseModel
import com.cyletra.cape_sdk.models.FarshotError
import com.cyletra.cape_sdk.models.TestResult
import com.cyletra.cape_sdk.utils.executePing
import timber.log.Timber
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.runBlocking

class ArpingGateway(private val wifiHelper: WifiHelper) : Test<TestResult.ArpingGateway>() {

    companion object {
        const val TAG = "ArpingGatewayTest"
    }

    override fun execute(common: BaseModel.Common?): TestResult.ArpingGateway? {

        //Ping gateway first in order to trigger the instance of the reachable state in the arp cache
        val gw = wifiHelper.dhcpFields.gateway
        runBlocking {
            // A single ping makes the gateway's neighbour entry REACHABLE before the table is
            // read. Without it, an idle but working gateway could show as stale. A null gateway
            // throws here.
            executePing("ping", gw!!, null, 1)
        }
        /**
         * Evaluate the gateway connectivity states.
         */
        try {
            // first is whether a MAC is listed; second is whether the state is REACHABLE. The
            // status lookup only ever returns (true, x) or (false, false). Any other pair falls
            // through to the Generic failure.
            val connectivityStatus = getGatewayConnectivityStatus(gw!!)
            if (connectivityStatus.first && connectivityStatus.second) { ///General success : connected and active
                return TestResult.ArpingGateway(
                    common!!,
                    TestResult.Status.succeeded(),
                    gw
                )
            } else if (connectivityStatus.first && !connectivityStatus.second) { ///General Error : connected and stale
                return TestResult.ArpingGateway(
                    common!!,
                    TestResult.Status.failed(FarshotError.ArpingGateway.Unreachable(Throwable())),
                    gw
                )
            } else if (!connectivityStatus.first && !connectivityStatus.second) {///General Error : disconnected
                return TestResult.ArpingGateway(
                    common!!,
                    TestResult.Status.failed(FarshotError.ArpingGateway.NoRouters(Throwable())),
                    gw
                )
            }
        } catch (ex: Exception) {
            // Exceptions are logged and reported as a Generic failure, not rethrown.
            Timber.e("$TAG ${ex.message}")
        }
        ///General Error : ip not found or other error
        return TestResult.ArpingGateway(
            common!!,
            TestResult.Status.failed(FarshotError.ArpingGateway.Generic(Throwable())),
            gw
        )
    }

    /**
     * Reads the neighbour table (`ip neigh show`) and looks for the provided ip.
     * Returns a pair whose first value tells whether a MAC address is listed for the ip
     * and whose second value tells whether its state is REACHABLE.
     * Returns (false, false) if the ip isn't found or the table can't be read.
     */
    private fun getGatewayConnectivityStatus(ipAddress: String): Pair<Boolean, Boolean> {
        var output = ""
        try {
            val process =
                Runtime.getRuntime().exec("ip neigh show")
            process.waitFor()
            BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                var line: String?
                while (reader.readLine().also { line = it } != null) {
                    output = line.toString()

                    // Split the lines by whitespaces.
                    val splitted =
                        output.split("\\s+".toRegex())

                    // Basic sanity checks.
                    if (splitted[0] == ipAddress && splitted.isNotEmpty() && splitted.size > 2) {
                        val flagsAddr = splitted[4]
                        //Check if its a MAC address and not just text.
                        if (flagsAddr.split(":".toRegex()).size > 1) {
                            // Any state other than REACHABLE, such as STALE or DELAY, gives (true,
                            // false).
                            return Pair(true, splitted[5] == "REACHABLE")
                        }
                    }
                    Timber.e(" $TAG: ARP line: $line")
                }
            }
        } catch (e: Exception) {
            // Failures to run the command or parse a line, including short lines, end here and
            // yield (false, false).
            Timber.e(" $TAG: ARP line: Exception reading the arp table: ${e.message}")
        }
        return Pair(false, false)
    }
}
