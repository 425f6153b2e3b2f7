/*
 * Plain record describing one captured HTTP request. It holds the URL, method, raw header bytes,
 * optional body and the source address. The lateinit fields must be assigned before they are read,
 * or Kotlin throws.
 */
package com.cynenix.hummingbird.utils

class HttpTaskRequest {
    /**
     * 1. 请求网址
     */
    lateinit var url: String

    /**
     * 2. 请求方式
     */
    lateinit var method: String

    /**
     * Selects between HTTP and HTTPS traffic for this request.
     */
    var isHttps: Boolean = false

    /**
     * 3. 请求头
     */
    lateinit var headerRaw: ByteArray

    /**
     * 4. 请求体
     */
    var body: ByteArray? = null

    /**
     * 5. 应用程序包
     */
    var appName: String? = null
    var packageName: String? = null


    /**
     * 6. 协议
     */
    lateinit var protocol: String

    /**
     * 7. 请求时间戳
     */
    var timestamp: Long = 0L

    /**
     * 8. 请求大小
     */
    var size: Int = 0

    var isUnpack: Boolean = false
    var isCut: Boolean = false

    /**
     * 9. 源ip
     */
    lateinit var sourceIp: String
    var sourcePort: Int = 0
    var distanceHost: String? = null
}
