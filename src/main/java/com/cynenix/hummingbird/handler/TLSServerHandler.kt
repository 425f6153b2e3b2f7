/*
 * Runs the non-client side of a TLS connection, using the proxy context's SNI name as host; reads
 * feed the handshake until it completes, then go to the base handler.
 */
package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.nio.ChannelHandlerContext

import java.nio.ByteBuffer

class TLSServerHandler(val proxyContext: ProxyContext) : TLSBaseHandler() {

    init {
        host = proxyContext.sni
        isClient = false
        initTLS()
    }

    override fun channelRead(context: ChannelHandlerContext, buffer: ByteBuffer) {
        if (!isHandshakeDone) {
            handleHandshake(context, buffer)
        }
        else {
            super.channelRead(context, buffer)
        }
    }

    override fun onHandshakeDone(context: ChannelHandlerContext, buffer: ByteBuffer) {
        // Gives the proxy context's client channel the same engine once the handshake is done.
        proxyContext.clientChannel?.sslEngine = sslEngine
    }
}
