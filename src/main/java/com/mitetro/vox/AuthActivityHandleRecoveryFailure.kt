/*
 * Ends the loading state and shows the generic network error message.
 */
package com.mitetro.vox

fun AuthActivity.handleRecoveryFailure() {
    setLoading(false)
    showError(getString(R.string.network_error))
}
