package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.common.merge
import com.cynenix.hummingbird.nio.ChannelHandler
import com.cynenix.hummingbird.nio.ChannelHandlerContext
import java.nio.ByteBuffer

/**
 * The first handler of each proxy connection: holds the first bytes until a sniffer knows them,
 * lets it add its handlers, then passes everything on. It stays first, so the handlers after it
 * can remove themselves.
 */
class SniffHandler(private val sniffers: List<SocketSniffer>) : ChannelHandler {
    private var pendingBuffer: ByteBuffer = EMPTY_BUFFER
    private var isMatched = false

    override fun channelRead(context: ChannelHandlerContext, buffer: ByteBuffer) {
        if (isMatched) {
            context.fireChannelRead(buffer)
            return
        }
        pendingBuffer = pendingBuffer.merge(buffer)
        for (sniffer in sniffers) {
            when (sniffer.match(pendingBuffer)) {
                SniffResult.match -> {
                    isMatched = true
                    sniffer.next(context)
                    context.fireChannelRead(pendingBuffer)
                    pendingBuffer = EMPTY_BUFFER
                    return
                }
                SniffResult.pending -> return
                SniffResult.missMatch -> {}
            }
        }
        // nothing this proxy speaks
        context.channel.close()
    }
}
