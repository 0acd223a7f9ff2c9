// Stand-in for Huawei AppGallery Connect (see com/huawei/hms/push): no agconnect-services.json is
// shipped, so every option reads as missing.
package com.huawei.agconnect

class AGConnectOptions {
    fun getString(path: String): String? = null
}

class AGConnectInstance private constructor() {
    val options = AGConnectOptions()

    companion object {
        private val instance = AGConnectInstance()

        @JvmStatic
        fun getInstance(): AGConnectInstance = instance
    }
}
