package com.cynenix.hummingbird.nio

import java.nio.ByteBuffer

/**
 * One step of a ChannelPipeline. By default each event is passed on to the next handler.
 */
interface ChannelHandler {
    fun channelRegistered(context: ChannelHandlerContext) {
        context.fireChannelRegistered()
    }

    fun channelRead(context: ChannelHandlerContext, buffer: ByteBuffer) {
        context.fireChannelRead(buffer)
    }

    fun channelWrite(context: ChannelHandlerContext, buffer: ByteBuffer) {
        context.fireChannelWrite(buffer)
    }
}
