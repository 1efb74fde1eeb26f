/*
 * Answers from ConnectivityManager's capabilities for the current default network. With no active
 * network or no capabilities, the ?. chain yields null and the comparison with true turns that
 * into false.
 */
package com.cyletra.cape_sdk.utils.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkHelper {

    /**
     * True while the active network is Wi-Fi.
     */
    fun wifiAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }
}
