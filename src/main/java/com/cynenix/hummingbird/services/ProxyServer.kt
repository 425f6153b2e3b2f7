package com.cynenix.hummingbird.services

import com.cynenix.hummingbird.handler.HttpSniffer
import com.cynenix.hummingbird.handler.HttpsSniffer
import com.cynenix.hummingbird.handler.SniffHandler
import com.cynenix.hummingbird.nio.ChannelPipeline
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import kotlin.concurrent.thread

/**
 * The local proxy that VpnThread sends every TCP connection to (and the VPN's HTTP proxy): each
 * accepted connection gets a pipeline that starts with the sniffers, and a thread that reads it.
 */
class ProxyServer(port: Int) {
    private val server: ServerSocketChannel = ServerSocketChannel.open().apply {
        socket().reuseAddress = true
        bind(InetSocketAddress(port))
    }

    fun start() {
        thread(name = "ProxyServer") {
            while (true) {
                val channel = try {
                    server.accept()
                } catch (e: IOException) {
                    break
                }
                val pipeline = ChannelPipeline(channel)
                pipeline.addHandler(SniffHandler(listOf(HttpsSniffer(), HttpSniffer())))
                thread(name = "ProxyServer ${channel.remoteAddress}") {
                    ClientBootstrap.read(pipeline)
                }
            }
        }
    }

    fun stop() {
        server.close()
    }
}
