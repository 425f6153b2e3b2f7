/*
 * Links one handler into its pipeline as a node in a doubly linked list; each fire method calls
 * the next node's handler with that node, and does nothing at the end of the chain.
 */
package com.cynenix.hummingbird.nio

import java.nio.ByteBuffer

class ChannelHandlerContext(val handler: ChannelHandler, val pipeline: ChannelPipeline) {

    val channel get() = pipeline.channel

    var next: ChannelHandlerContext? = null
    var prev: ChannelHandlerContext? = null

    fun fireChannelRegistered() {
        next?.handler?.channelRegistered(next!!)
    }

    fun fireChannelRead(buffer: ByteBuffer) {
        next?.handler?.channelRead(next!!, buffer)
    }

    fun fireChannelWrite(buffer: ByteBuffer) {
        next?.handler?.channelWrite(next!!, buffer)
    }

}
