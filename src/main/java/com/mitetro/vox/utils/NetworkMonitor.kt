/*
 * Tracks whether any network with internet capability is reachable and publishes the result as a
 * read-only StateFlow that starts false. start registers the callback and seeds the value from the
 * active network, and stop unregisters it. After that, the callback adds and removes networks in
 * the shared set, and each change recomputes the flag.
 */
package com.mitetro.vox.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkMonitor(context: Context) {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val _isNetworkAvailable = MutableStateFlow(false)
    val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()

    /**
     * The networks with internet seen by the callback; one lost while another stays up leaves
     * the network available.
     */
    private val networks = mutableSetOf<Network>()

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            networks.add(network)
            // The flag becomes true unconditionally, since the set now holds at least this
            // network.
            _isNetworkAvailable.value = true
        }

        override fun onLost(network: Network) {
            networks.remove(network)
            // With Wi-Fi and cellular both in the set, losing Wi-Fi leaves one entry, so the value
            // stays true.
            _isNetworkAvailable.value = networks.isNotEmpty()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            capabilities: NetworkCapabilities
        ) {
            // A network that loses internet capability leaves the set without onLost.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                networks.add(network)
            } else {
                networks.remove(network)
            }
            _isNetworkAvailable.value = networks.isNotEmpty()
        }
    }

    fun start() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // The request limits callbacks to networks that currently have internet capability.
        connectivityManager.registerNetworkCallback(request, networkCallback)

        // Initial state
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // With no active network the capabilities lookup is null, and the elvis turns that into
        // false.
        _isNetworkAvailable.value = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
    }

    fun stop() {
        // Neither the set nor the flag is reset here, so both keep their last state after
        // stopping.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
