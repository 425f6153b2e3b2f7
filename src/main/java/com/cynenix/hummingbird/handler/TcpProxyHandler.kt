package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.common.getArray
import com.cynenix.hummingbird.common.merge
import com.cynenix.hummingbird.nio.ChannelHandler
import com.cynenix.hummingbird.nio.ChannelHandlerContext
import com.cynenix.hummingbird.nio.WrapSocketChannel
import com.cynenix.hummingbird.services.ClientBootstrap
import com.cynenix.hummingbird.utils.HttpProxyHandler
import com.cynenix.hummingbird.utils.TcpPacketUtil
import java.net.InetSocketAddress
import java.nio.ByteBuffer

/**
 * The tunnel after CONNECT: a TLS ClientHello is decrypted (TLSServerHandler, then HTTP), anything
 * else is relayed raw to the CONNECT target and back (TcpPacketHandler).
 */
class TcpProxyHandler(val proxyContext: ProxyContext) : ChannelHandler {
    private var pendingBuffer: ByteBuffer = EMPTY_BUFFER
    private var isConnecting = false

    override fun channelRead(context: ChannelHandlerContext, buffer: ByteBuffer) {
        val header = proxyContext.requestHeader!!
        if (!isConnecting && TcpPacketUtil.isTlsHandshake(buffer)) {
            proxyContext.sni = TcpPacketUtil.parseSNI(buffer.getArray()) ?: header.host
            proxyContext.isHttps = true
            val newContext = context.pipeline.removeHandler(this.javaClass.name)
            newContext.pipeline.addHandler(TLSServerHandler(proxyContext))
            newContext.pipeline.addHandler(HttpProxyHandler(proxyContext))
            newContext.fireChannelRead(buffer)
            return
        }

        if (!isConnecting) {
            isConnecting = true
            proxyContext.onRequestHeader(header)
            ClientBootstrap().childChannelInitializer {
                it.addHandler(TrafficMonitorHandler(proxyContext, HttpType.Response))
                it.addHandler(TcpPacketHandler(proxyContext))
            }.connect(InetSocketAddress(header.host, header.port)) {
                it.onSuccess {
                    proxyContext.serverChannel = WrapSocketChannel(it)
                    relay(EMPTY_BUFFER)
                }.onFailure {
                    proxyContext.clientChannel?.close()
                }
            }
        }
        proxyContext.onBody(HttpType.Request, buffer.getArray())
        relay(buffer)
    }

    /**
     * Queues the client's bytes until the origin is connected, then writes them all.
     */
    @Synchronized
    private fun relay(buffer: ByteBuffer) {
        pendingBuffer = pendingBuffer.merge(buffer)
        proxyContext.serverChannel?.let {
            it.write(pendingBuffer)
            pendingBuffer = EMPTY_BUFFER
        }
    }
}
