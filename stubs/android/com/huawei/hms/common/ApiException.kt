// Stand-in for Huawei's ApiException (see com/huawei/hms/push).
package com.huawei.hms.common

class ApiException(val statusCode: Int, message: String? = null) : Exception(message)
