package com.cynenix.hummingbird.handler

class HttpResponseHeader(isHttps: Boolean) : HttpHeader(isHttps) {

    override fun parseFirstItems(items: List<String>) {
        version = items[0]
    }

    override fun parseItems(items: List<String>) {
        if (items[0].lowercase() == "transfer-encoding") {
            isChunked = items[1].contains("chunked")
        }

        if (items[0].lowercase() == "content-encoding") {
            isGzip = items[1].contains("gzip")
        }

        headers[items[0]] = (headers[items[0]] ?: arrayOf()).plus(items[1])
    }
}
