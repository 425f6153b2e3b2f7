/*
 * Handles the CONNECT request that opens an HTTPS tunnel. Once the request head is parsed, it
 * stores the client channel and header in the shared proxyContext. It then replaces itself in the
 * pipeline with traffic-monitoring and TCP-forwarding handlers and tells the client the connection
 * is established.
 */
package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.nio.ChannelHandler
import com.cynenix.hummingbird.nio.ChannelHandlerContext
import com.cynenix.hummingbird.nio.WrapSocketChannel
import java.nio.ByteBuffer

class HttpsProxyHandler(
    val proxyContext: ProxyContext
) : ChannelHandler {

    private val parser = HttpParser(HttpType.Request,proxyContext.isHttps)

    override fun channelRead(context: ChannelHandlerContext, buffer: ByteBuffer) {

        parser.parse(buffer) { result, _,header,_ ->
            when (result) {
                HttpParserResult.head -> {
                    header as HttpRequestHeader
                    proxyContext.clientChannel = WrapSocketChannel(context.channel)
                    proxyContext.requestHeader = header

                    // The new handlers are added through the context returned by removing this
                    // one, so they take this handler's place in the pipeline.
                    val newContext = context.pipeline.removeHandler(this.javaClass.name)
                    newContext.pipeline.addHandler(TrafficMonitorHandler(proxyContext, HttpType.Request))
                    newContext.pipeline.addHandler(TcpProxyHandler(proxyContext))
                    context.channel.write(ByteBuffer.wrap("HTTP/1.0 200 Connection established\r\n\r\n".toByteArray()))
                }
                HttpParserResult.end -> {
                    println("end")
                }
                else -> {

                }
            }
        }


    }
}
