package com.mitetro.vox

import android.widget.Toast

/**
 * Traite le résultat du renommage de canal sur le fil UI.
 */
class RenameChannelResultTask(
    private val renamed: Boolean,
    private val activity: MainActivity,
    private val onComplete: (Boolean) -> Unit
) {

    fun run() {
        if (renamed) {
            activity.loadChannels()
        } else {
            Toast.makeText(activity, R.string.rename_channel_error, Toast.LENGTH_SHORT).show()
        }
        // Called on both outcomes, after the reload has started or the error is shown.
        onComplete(renamed)
    }
}
