package com.cynenix.hummingbird

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread

/** Runs the main looper until condition holds, for up to 10 s. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    fail("condition not met in time")
}

fun gzip(text: String): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(text.toByteArray()) } }.toByteArray()

/**
 * A local origin server: each request (head and Content-Length body) on a kept-alive connection
 * is answered with respond(request).
 */
class Origin(
    private val server: ServerSocket = ServerSocket(0, 50, InetAddress.getLoopbackAddress()),
    private val respond: (String) -> ByteArray
) : Closeable {
    val port get() = server.localPort
    val requests = CopyOnWriteArrayList<String>()

    init {
        thread {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread { socket.use { serve(it) } }
            }
        }
    }

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        while (true) {
            val head = ByteArrayOutputStream()
            while (!head.toString().endsWith("\r\n\r\n")) {
                val b = try { input.read() } catch (e: IOException) { -1 }
                if (b < 0) return
                head.write(b)
            }
            val length = Regex("(?i)content-length: (\\d+)").find(head.toString())?.groupValues?.get(1)?.toInt() ?: 0
            val request = head.toString() + String(input.readNBytes(length))
            requests.add(request)
            socket.getOutputStream().write(respond(request))
        }
    }

    override fun close() = server.close()
}
