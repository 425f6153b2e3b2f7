/*
 * Forwards each read buffer to the client channel; the first buffer goes to the proxy context as a
 * response header and each later buffer as response body.
 */
package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.common.getArray
import com.cynenix.hummingbird.nio.ChannelHandler
import com.cynenix.hummingbird.nio.ChannelHandlerContext

import java.nio.ByteBuffer

class TcpPacketHandler(val proxyContext: ProxyContext): ChannelHandler {

    private var isHeaderSend = false

    override fun channelRead(context: ChannelHandlerContext, buffer: ByteBuffer) {
        if (!isHeaderSend) {
            // The flag is set here and never cleared, so only the first buffer ever becomes a
            // header.
            isHeaderSend = true
            val header = HttpResponseHeader(proxyContext.isHttps)
            header.raw = buffer.getArray()
            proxyContext.onResponseHeader(header)
        }
        else {
            proxyContext.onBody(HttpType.Response, buffer.getArray())
        }
        proxyContext.clientChannel?.write(buffer)
    }

}
