/*
 * Reruns the SDK each time the default network becomes available, through one process-wide
 * listener obtained from getInstance. registerNetworkListener adds the callback to the
 * connectivity service and unRegisterNetworkListener removes it. Removal only works on the same
 * instance that registered the callback.
 */
package com.cyletra.cape_sdk.background.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.cyletra.cape_sdk.utils.runSdk
import timber.log.Timber

class NetworkConnectivityListener(
    private val context: Context,
) {
    private val connectivityManager: ConnectivityManager? =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    // Same instance is used for registering and unregistering
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Timber.d(TAG + " Internet connected")
            runSdk(context)
        }

        override fun onLost(network: Network) {
            Timber.e(TAG + " Internet lost")
        }
    }

    fun registerNetworkListener() {
        try {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } catch (exception: Exception) {
            Timber.e(TAG + " " + exception)
        }
    }

    fun unRegisterNetworkListener() {
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    companion object {
        @Volatile
        private var instance: NetworkConnectivityListener? = null

        private const val TAG = "NetworkConnectivityListener"

        @JvmStatic
        fun getInstance(context: Context): NetworkConnectivityListener {
            // Double-checked locking: once the volatile field is set, callers skip the lock, and
            // the context passed on any later call is ignored.
            return instance ?: synchronized(this) {
                instance ?: NetworkConnectivityListener(context).also { instance = it }
            }
        }
    }
}
