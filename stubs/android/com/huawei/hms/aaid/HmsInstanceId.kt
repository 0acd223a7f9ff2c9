// Stand-in for Huawei's token service (see com/huawei/hms/push): with Huawei services absent it
// refuses every token request.
package com.huawei.hms.aaid

import android.content.Context
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.common.ApiException

class HmsInstanceId private constructor() {
    fun getToken(appId: String, scope: String): String? =
        throw ApiException(ConnectionResult.SERVICE_MISSING, "Huawei Mobile Services are absent")

    companion object {
        @JvmStatic
        fun getInstance(context: Context): HmsInstanceId = HmsInstanceId()
    }
}
