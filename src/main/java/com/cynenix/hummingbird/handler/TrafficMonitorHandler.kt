/*
 * Adds each buffer's size to the proxy context's request or response counter, then passes the
 * buffer on unchanged.
 */
package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.nio.ChannelHandler
import com.cynenix.hummingbird.nio.ChannelHandlerContext

import java.nio.ByteBuffer

class TrafficMonitorHandler(val proxyContext: ProxyContext, val type: HttpType) : ChannelHandler {

    override fun channelRead(context: ChannelHandlerContext, buffer: ByteBuffer) {
        when (type) {
            // Counts limit(), not remaining(): a buffer with limit 512 adds 512 whatever its
            // position.
            HttpType.Request -> proxyContext.requestSize += buffer.limit()
            HttpType.Response -> proxyContext.responseSize += buffer.limit()
        }

        context.fireChannelRead(buffer)
    }
}
