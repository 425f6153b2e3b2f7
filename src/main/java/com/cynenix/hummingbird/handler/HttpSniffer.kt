package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.common.get
import com.cynenix.hummingbird.nio.ChannelHandlerContext
import com.cynenix.hummingbird.utils.HttpProxyHandler
import java.nio.ByteBuffer

/**
 * Plain HTTP: a request line that starts with a method.
 */
class HttpSniffer : SocketSniffer {
    private val methods = arrayOf("GET ", "POST ", "PUT ", "DELETE ", "HEAD ", "OPTIONS ", "PATCH ", "TRACE ")

    override fun match(buffer: ByteBuffer): SniffResult {
        val start = buffer[0, minOf(buffer.limit(), 8)].array().toString(Charsets.UTF_8)
        return when {
            methods.any { start.startsWith(it) } -> SniffResult.match
            methods.any { it.startsWith(start) } -> SniffResult.pending
            else -> SniffResult.missMatch
        }
    }

    override fun next(context: ChannelHandlerContext) {
        context.pipeline.addHandler(HttpProxyHandler(this.proxyContext(context)))
    }
}
