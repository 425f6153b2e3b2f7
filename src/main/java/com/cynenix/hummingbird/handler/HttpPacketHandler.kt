package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.nio.ChannelHandler
import com.cynenix.hummingbird.nio.ChannelHandlerContext
import java.nio.ByteBuffer

class HttpPacketHandler(val proxyContext: ProxyContext): ChannelHandler{
    /**
     * One parser per connection, because it keeps state across reads of the response stream.
     */
    val parser = HttpParser(HttpType.Response, proxyContext.isHttps)
    override fun channelRead(context: ChannelHandlerContext, buffer: ByteBuffer) {
        parser.parse(buffer) { result, raw, header, decodeData ->
            when(result) {
                HttpParserResult.head -> {
                    header as HttpResponseHeader
                    proxyContext.onResponseHeader(header)
                    // The header is reported first and then forwarded, so the client gets the
                    // original bytes.
                    proxyContext.clientChannel?.write(raw)
                }
                HttpParserResult.body -> {
                    // Decoded data is preferred for the record, but the raw bytes are what get
                    // forwarded.
                    proxyContext.onBody(HttpType.Response, (decodeData ?: raw).array())
                    proxyContext.clientChannel?.write(raw)
                }
                HttpParserResult.end -> {
                    proxyContext.onEnd(HttpType.Response)
                    // the last chunk of a chunked body
                    proxyContext.clientChannel?.write(raw)
                }
                else -> {}
            }
        }
    }
}
