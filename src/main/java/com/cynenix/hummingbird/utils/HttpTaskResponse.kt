/*
 * Plain record describing one captured HTTP response. It can be linked to its request through
 * taskId.
 */
package com.cynenix.hummingbird.utils

class HttpTaskResponse {
    /**
     * 1. 响应体
     */
    var body: ByteArray? = null

    /**
     * 2. 响应头
     */
    lateinit var headerRaw: ByteArray

    /**
     * 3. 时间戳
     */
    var timestamp: Long = 0L

    /**
     * 4. 大小
     */
    var size: Int = 0

    var isUnpack: Boolean = false
    var isCut: Boolean = false

    lateinit var distanceIp: String
    var distancePort: Int = 0

    var taskId: Int = 0

    /**
     * Lets callers test headerRaw first, because reading an unassigned lateinit field throws.
     */
    fun isHeaderInit(): Boolean {
        return ::headerRaw.isInitialized
    }
}
