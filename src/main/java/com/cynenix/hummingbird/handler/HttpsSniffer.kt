/*
 * Treats a connection as an HTTPS tunnel request when its first eight bytes are "CONNECT ", and
 * waits for more data while fewer than eight have arrived. On a match it installs
 * HttpsProxyHandler with the connection's proxy context.
 */
package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.common.get
import com.cynenix.hummingbird.nio.ChannelHandlerContext
import java.nio.ByteBuffer

class HttpsSniffer: SocketSniffer{
    override fun match(buffer: ByteBuffer): SniffResult {
        if (buffer.limit() < 8) {
            return SniffResult.pending
        }

        if (buffer[0,8].array().toString(Charsets.UTF_8) == "CONNECT ") {
            return SniffResult.match
        }

        return SniffResult.missMatch
    }

    override fun next(context: ChannelHandlerContext) {
        val proxyContext = this.proxyContext(context)

        context.pipeline.addHandler(HttpsProxyHandler(proxyContext))
    }
}
