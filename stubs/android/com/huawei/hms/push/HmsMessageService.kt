// Stand-in for Huawei Push Kit (com.huawei.hms.push), which no registry serves: a plain Service
// whose callbacks the app overrides. Huawei services are absent on this host.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}

class RemoteMessage(val dataOfMap: Map<String, String>)
