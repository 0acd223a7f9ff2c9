package com.mitetro.vox.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runtime permission checks and requests. MainActivity restarts the radio only for request codes
 * 101 and 102 with RECORD_AUDIO granted, so the audio request uses 101 and notifications use 103.
 */
object PermissionHelper {
    private const val REQUEST_AUDIO = 101
    private const val REQUEST_NOTIFICATIONS = 103

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * POST_NOTIFICATIONS exists from Android 13; below that notifications need no permission.
     */
    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            granted(context, Manifest.permission.POST_NOTIFICATIONS)

    fun requestNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            REQUEST_NOTIFICATIONS
        )
    }

    fun hasMicrophonePermission(context: Context): Boolean =
        granted(context, Manifest.permission.RECORD_AUDIO)

    fun requestAudioPermissions(activity: Activity) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO)
    }
}
