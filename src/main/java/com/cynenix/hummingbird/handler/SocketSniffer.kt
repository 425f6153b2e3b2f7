package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.nio.ChannelHandlerContext
import com.cynenix.hummingbird.nio.WrapSocketChannel
import java.nio.ByteBuffer

/**
 * Recognises the protocol a new proxy connection speaks from its first bytes, and sets up the
 * pipeline for it.
 */
interface SocketSniffer {
    fun match(buffer: ByteBuffer): SniffResult

    fun next(context: ChannelHandlerContext)

    /**
     * A new ProxyContext for the connection of this pipeline.
     */
    fun proxyContext(context: ChannelHandlerContext): ProxyContext {
        return ProxyContext().apply {
            clientChannel = WrapSocketChannel(context.channel)
        }
    }
}
