package com.cynenix.hummingbird.handler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.cynenix.hummingbird.Origin
import com.cynenix.hummingbird.common.IntentName
import com.cynenix.hummingbird.common.ProxyConfig
import com.cynenix.hummingbird.gzip
import com.cynenix.hummingbird.idleUntil
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.services.ProxyServer
import com.cynenix.hummingbird.utils.HttpItem
import com.cynenix.hummingbird.utils.HttpTaskUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class HttpProxyTest {
    private lateinit var proxy: ProxyServer
    private var newData = 0
    private val text = (1..3000).joinToString(",")
    private val gzipped = gzip(text)
    private val chunkedGzip = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Encoding: gzip\r\n\r\n".toByteArray() +
        "100\r\n".toByteArray() + gzipped.copyOf(256) + "\r\n${Integer.toHexString(gzipped.size - 256)}\r\n".toByteArray() +
        gzipped.copyOfRange(256, gzipped.size) + "\r\n0\r\n\r\n".toByteArray()
    private val hello = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello"
    private val created = "HTTP/1.1 201 Created\r\nContent-Length: 2\r\n\r\nok"
    private val origin = Origin { request ->
        when {
            request.startsWith("POST") -> created.toByteArray()
            request.contains("/gzip") -> chunkedGzip
            else -> hello.toByteArray()
        }
    }

    @Before
    fun setUp() {
        HttpTaskUtil.share.items.clear()
        proxy = ProxyServer(ProxyConfig.port).apply { start() }
        App.instance.localBroadcastManager.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                newData++
            }
        }, IntentFilter(IntentName.CAST_HTTP_NEW_DATA))
    }

    @After
    fun tearDown() {
        proxy.stop()
        origin.close()
    }

    private fun exchange(socket: Socket, request: String, answerSize: Int): ByteArray {
        socket.soTimeout = 10_000
        socket.getOutputStream().write(request.toByteArray())
        return socket.getInputStream().readNBytes(answerSize)
    }

    private fun recorded(url: String, body: String): HttpItem {
        idleUntil { HttpTaskUtil.share.items.any { it.request?.url == url && it.response?.body?.let { String(it) } == body } }
        return HttpTaskUtil.share.items.first { it.request?.url == url }
    }

    @Test
    fun getPostAndChunkedGzipPassUnchangedAndAreRecorded() {
        val host = "127.0.0.1:${origin.port}"
        Socket("127.0.0.1", ProxyConfig.port).use {
            assertEquals(hello, String(exchange(it, "GET http://$host/get HTTP/1.1\r\nHost: $host\r\n\r\n", hello.length)))
        }
        Socket("127.0.0.1", ProxyConfig.port).use {
            assertEquals(created, String(exchange(it, "POST /post HTTP/1.1\r\nHost: $host\r\nContent-Length: 9\r\n\r\nname=bird", created.length)))
        }
        Socket("127.0.0.1", ProxyConfig.port).use {
            assertArrayEquals(chunkedGzip, exchange(it, "GET /gzip HTTP/1.1\r\nHost: $host\r\n\r\n", chunkedGzip.size))
        }

        val get = recorded("/get", "hello")
        assertEquals("GET", get.request!!.method)
        assertEquals("http", get.request!!.protocol)
        assertEquals("127.0.0.1", get.request!!.distanceHost)
        assertEquals(hello.length, get.response!!.size)
        assertEquals(String(get.request!!.headerRaw).length, get.request!!.size)
        assertTrue(get.request!!.timestamp > 0 && get.response!!.timestamp >= get.request!!.timestamp)
        assertTrue(get.request!!.isUnpack)

        val post = recorded("/post", "ok")
        assertEquals("name=bird", String(post.request!!.body!!))
        assertTrue(origin.requests.any { it.endsWith("\r\n\r\nname=bird") })
        assertEquals("HTTP/1.1 201 Created\r\nContent-Length: 2\r\n\r\n", String(post.response!!.headerRaw))

        assertTrue(recorded("/gzip", text).response!!.size > 0)
        assertEquals(3, HttpTaskUtil.share.items.size)
        assertTrue(newData >= 3)
    }

    @Test
    fun twoRequestsOnOneConnectionAreBothAnsweredAndRecorded() {
        val host = "127.0.0.1:${origin.port}"
        Socket("127.0.0.1", ProxyConfig.port).use {
            assertEquals(hello, String(exchange(it, "GET /one HTTP/1.1\r\nHost: $host\r\n\r\n", hello.length)))
            assertEquals(hello, String(exchange(it, "GET /two HTTP/1.1\r\nHost: $host\r\n\r\n", hello.length)))
        }
        recorded("/one", "hello")
        recorded("/two", "hello")
        assertEquals(2, origin.requests.size)
    }

    @Test
    fun connectToAPlainServerIsRelayedRawAndRecorded() {
        val echo = ServerSocket(0)
        thread {
            echo.accept().use { it.getOutputStream().write(it.getInputStream().readNBytes(4).reversedArray()) }
        }
        Socket("127.0.0.1", ProxyConfig.port).use {
            val target = "127.0.0.1:${echo.localPort}"
            assertEquals("HTTP/1.0 200 Connection established\r\n\r\n",
                String(exchange(it, "CONNECT $target HTTP/1.1\r\nHost: $target\r\n\r\n", 39)))
            assertEquals("gnip", String(exchange(it, "ping", 4)))
        }
        idleUntil { HttpTaskUtil.share.items.firstOrNull()?.response != null }
        val item = HttpTaskUtil.share.items.first()
        assertEquals("tcp", item.request!!.protocol)
        assertFalse(item.request!!.isUnpack)
        assertEquals("ping", String(item.request!!.body!!))
        assertEquals("gnip", String(item.response!!.headerRaw))
        echo.close()
    }

    @Test
    fun anOriginThatRefusesClosesTheClient() {
        val closed = ServerSocket(0).apply { close() }.localPort
        Socket("127.0.0.1", ProxyConfig.port).use {
            it.soTimeout = 10_000
            it.getOutputStream().write("GET http://127.0.0.1:$closed/ HTTP/1.1\r\nHost: 127.0.0.1:$closed\r\n\r\n".toByteArray())
            assertEquals(-1, it.getInputStream().read())
        }
    }
}
