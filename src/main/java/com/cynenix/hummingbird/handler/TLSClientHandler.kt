/*
 * Runs the client side of a TLS handshake to the upstream server, using the SNI name from
 * proxyContext as its host. Writes only drive the handshake, and when it finishes the SSL engine
 * goes to the server channel and the callback fires.
 */
package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.nio.ChannelHandlerContext
import java.nio.ByteBuffer

class TLSClientHandler(
    val proxyContext: ProxyContext,
    val handshakeDoneCallback: () -> Unit
) : TLSBaseHandler() {

    init {
        host = proxyContext.sni
        isClient = true

        initTLS()
    }

    override fun channelWrite(context: ChannelHandlerContext, buffer: ByteBuffer) {
        handleHandshake(context, EMPTY_BUFFER)
    }

    override fun onHandshakeDone(context: ChannelHandlerContext, buffer: ByteBuffer) {
        proxyContext.serverChannel?.sslEngine = sslEngine
        handshakeDoneCallback()
    }
}
