package com.cynenix.hummingbird.services

import com.cynenix.hummingbird.handler.EMPTY_BUFFER
import com.cynenix.hummingbird.handler.ProxyContext
import com.cynenix.hummingbird.nio.ChannelPipeline
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.SocketChannel
import kotlin.concurrent.thread

/**
 * Opens a connection to an origin server, with a pipeline that childChannelInitializer fills.
 */
class ClientBootstrap {
    private var initializer: (ChannelPipeline) -> Unit = {}

    fun childChannelInitializer(initializer: (ChannelPipeline) -> Unit): ClientBootstrap {
        this.initializer = initializer
        return this
    }

    /**
     * Connects on a thread of its own, which then reads the connection until it closes.
     */
    fun connect(address: InetSocketAddress, callback: (Result<SocketChannel>) -> Unit) {
        thread(name = "ClientBootstrap $address") {
            val channel = try {
                SocketChannel.open(address)
            } catch (e: Exception) {
                callback(Result.failure(e))
                return@thread
            }
            val pipeline = ChannelPipeline(channel)
            initializer(pipeline)
            callback(Result.success(channel))
            // the connection is ready for writing: TLSClientHandler starts its handshake here
            pipeline.head?.let { it.handler.channelWrite(it, EMPTY_BUFFER) }
            read(pipeline)
        }
    }

    companion object {
        private const val READ_SIZE = 32 * 1024

        /**
         * Passes each read of the pipeline's channel through its handlers; when it ends or fails,
         * both sides of the proxied connection are closed.
         */
        fun read(pipeline: ChannelPipeline) {
            try {
                pipeline.head?.let { it.handler.channelRegistered(it) }
                while (true) {
                    val buffer = ByteBuffer.allocate(READ_SIZE)
                    if (pipeline.channel.read(buffer) < 0) {
                        break
                    }
                    buffer.flip()
                    pipeline.head?.let { it.handler.channelRead(it, buffer) }
                }
            } catch (e: ClosedChannelException) {
                // closed from the other side
            } catch (e: Exception) {
                println("Channel failed. $e")
            }
            ProxyContext.close(pipeline.channel)
        }
    }
}
