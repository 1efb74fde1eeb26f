package com.cyletra.cape_sdk

import android.content.Context
import android.telephony.TelephonyManager

/**
 * The mobile network operator, under the two names its callers use.
 */
class ConnectivityHelper(private val context: Context) {

    /**
     * The operator's name, "" without a mobile network.
     */
    fun getOperator(): String? =
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.networkOperatorName.orEmpty()

    fun getNetworkProviderName(): String? = getOperator()
}
