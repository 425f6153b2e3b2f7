package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.common.AppConfig
import com.cynenix.hummingbird.nio.WrapSocketChannel
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.services.RemoteServer
import com.cynenix.hummingbird.utils.HttpItem
import com.cynenix.hummingbird.utils.HttpTaskRequest
import com.cynenix.hummingbird.utils.HttpTaskResponse
import com.cynenix.hummingbird.utils.HttpTaskUtil
import com.cynenix.hummingbird.utils.SocketSession
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URL
import java.nio.channels.SocketChannel
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream

/**
 * The state of one proxied connection: its two channels, and the exchanges recorded on it as
 * HttpItems, pushed to HttpTaskUtil as they grow.
 */
class ProxyContext {
    var isHttps = false
    var sni = ""
    var clientChannel: WrapSocketChannel? = null
        set(value) {
            field = value
            value?.let { contexts[it.channel] = this }
        }
    var serverChannel: WrapSocketChannel? = null
        set(value) {
            field = value
            value?.let { contexts[it.channel] = this }
        }
    var requestHeader: HttpRequestHeader? = null
    var requestSize = 0
    var responseSize = 0

    /**
     * Exchanges whose response has not ended, oldest first; the last one gets the request body.
     */
    private val items = LinkedList<HttpItem>()
    private var isResponseGzip = false

    @Synchronized
    fun onRequestHeader(header: HttpRequestHeader) {
        val request = HttpTaskRequest()
        request.method = header.method
        request.isUnpack = header.method != "CONNECT"
        request.protocol = if (request.isUnpack) header.protocol else "tcp"
        request.isHttps = isHttps
        request.url = if (header.url.startsWith("/")) header.url else if (header.url.contains("://")) URL(header.url).file else ""
        request.headerRaw = header.raw
        request.size = header.raw.size
        request.timestamp = System.currentTimeMillis()
        request.distanceHost = header.host
        val source = clientChannel?.socket()
        request.sourceIp = source?.inetAddress?.hostAddress ?: ""
        request.sourcePort = source?.port ?: 0
        SocketSession.share.tcpSessions[request.sourcePort.toUShort()]?.let { session ->
            val pm = App.instance.packageManager
            request.packageName = pm.getPackagesForUid(session.uid)?.firstOrNull()
            request.appName = request.packageName?.let {
                try {
                    pm.getApplicationInfo(it, 0).loadLabel(pm).toString()
                } catch (e: Exception) {
                    it
                }
            }
        }
        val item = HttpItem(synchronized(HttpTaskUtil.share) { HttpTaskUtil.share.incId }, request, null)
        items.add(item)
        HttpTaskUtil.share.push(item)
    }

    @Synchronized
    fun onResponseHeader(header: HttpResponseHeader) {
        val item = items.peekFirst() ?: return
        val response = HttpTaskResponse()
        response.taskId = item.taskId
        response.headerRaw = header.raw
        response.size = header.raw.size
        response.timestamp = System.currentTimeMillis()
        response.isUnpack = item.request!!.isUnpack
        val origin = serverChannel?.channel?.remoteAddress as? InetSocketAddress
        response.distanceIp = origin?.address?.hostAddress ?: ""
        response.distancePort = origin?.port ?: 0
        isResponseGzip = header.isGzip
        item.response = response
        HttpTaskUtil.share.push(item)
    }

    /**
     * Keeps up to AppConfig.maxTrafficSize of each body, and marks it cut past that.
     */
    @Synchronized
    fun onBody(type: HttpType, data: ByteArray) {
        val item = (if (type == HttpType.Request) items.peekLast() else items.peekFirst()) ?: return
        val request = item.request!!
        val response = item.response
        val body = (if (type == HttpType.Request) request.body else response?.body) ?: ByteArray(0)
        val kept = data.copyOf(minOf(data.size, AppConfig.maxTrafficSize - body.size))
        if (type == HttpType.Request) {
            request.body = body + kept
            request.size += data.size
            request.isCut = request.isCut || kept.size < data.size
        } else if (response != null) {
            response.body = body + kept
            response.size += data.size
            response.isCut = response.isCut || kept.size < data.size
        }
        HttpTaskUtil.share.push(item)
    }

    @Synchronized
    fun onEnd(type: HttpType) {
        if (type == HttpType.Request) {
            return
        }
        val item = items.pollFirst() ?: return
        // a gzip body that came in pieces is decoded once it is whole
        val response = item.response!!
        if (isResponseGzip && !response.isCut) {
            response.body = try {
                GZIPInputStream(ByteArrayInputStream(response.body)).readBytes()
            } catch (e: Exception) {
                response.body
            }
        }
        HttpTaskUtil.share.push(item)
        RemoteServer.share.send(item)
    }

    fun close() {
        listOfNotNull(clientChannel, serverChannel).forEach {
            contexts.remove(it.channel)
            it.close()
        }
    }

    companion object {
        private val contexts = ConcurrentHashMap<SocketChannel, ProxyContext>()

        /**
         * A channel was closed or failed: the other channel of its connection is closed too.
         */
        fun close(channel: SocketChannel) {
            contexts[channel]?.close()
            channel.close()
        }
    }
}
