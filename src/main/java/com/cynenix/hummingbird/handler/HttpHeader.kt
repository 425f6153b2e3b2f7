package com.cynenix.hummingbird.handler

import java.nio.ByteBuffer

abstract class HttpHeader(val isHttps: Boolean) {

    val headers = HashMap<String, Array<String>>()
    /**
     * 原始内容
     */
    lateinit var raw: ByteArray
    /**
     * 内容长度
     */
    var contentLength = 0

    /**
     * 是否分段
     */
    var isChunked = false

    /**
     * gzip 压缩数据
     */
    var isGzip = false

    /**
     * header http 版本
     */
    var version: String = ""

    fun parse(buffer: ByteBuffer): HttpHeader {
        val content = String(buffer.array(), Charsets.UTF_8)
        // The separator is added back, so raw keeps the header terminator and can be sent on
        // unchanged.
        raw = buffer.array() + HttpParser.splitByte
        var isHead = true
        // The buffer must stop before the blank line that ends the header. An empty trailing line
        // does not split into two parts on ": ", so it throws.
        val lines = content.split("\r\n")
        for (line in lines) {
            if (isHead) {
                // 解析头部第一行
                val items = line.split(" ")
                // The first line needs at least 3 space-separated parts, such as method, path and
                // version.
                if (items.size < 3) {
                    throw Exception("Wrong http header head line format")
                }
                // 解析 head
                parseFirstItems(items)
                isHead = false
            } else {
                // 解析普通数据行
                val items = line.split(": ")
                // A line is accepted only if it splits into exactly two parts on ": ". A value
                // that itself contains ": " throws.
                if (items.size == 2) {
                    // 处理特定的 Content-Length 获取正文长度
                    if (items[0].lowercase() == "content-length") {
                        // Throws NumberFormatException on a value that is not an integer.
                        contentLength = items[1].toInt()
                    }
                    // 解析 items
                    parseItems(items)
                } else {
                    throw Exception("Wrong http headers format")
                }
            }
        }
        return this
    }

    /**
     * 解析 Required 第一行 (Get / HTTP/1.1)
     */
    abstract fun parseFirstItems(items: List<String>)

    /**
     * 解析 HTTP 头部普通行
     */
    abstract fun parseItems(items: List<String>)
}
