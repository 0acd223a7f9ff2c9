/*
 * Initializes the API service with the application context at process start.
 */
package com.mitetro.vox

import android.app.Application
import com.mitetro.vox.network.VoxApiService

class VoxApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        VoxApiService.initialize(this)
    }
}
