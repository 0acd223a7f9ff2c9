package com.mitetro.vox

import android.widget.Toast

/**
 * Gère l'échec réseau du chargement des canaux sur le fil UI.
 */
class LoadChannelsFailureTask(private val activity: MainActivity) {

    fun run() {
        // Stops the spinner, as the success path does, before reporting.
        activity.swipeRefreshLayout.isRefreshing = false
        Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
    }
}
