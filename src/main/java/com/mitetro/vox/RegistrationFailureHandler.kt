/*
 * Clears the loading state and shows the generic network error.
 */
package com.mitetro.vox

fun showRegistrationNetworkError(activity: AuthActivity) {
    activity.setLoading(false)
    activity.showError(activity.getString(R.string.network_error))
}
