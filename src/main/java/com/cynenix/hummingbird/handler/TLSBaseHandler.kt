package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.common.get
import com.cynenix.hummingbird.common.merge
import com.cynenix.hummingbird.nio.ChannelHandler
import com.cynenix.hummingbird.nio.ChannelHandlerContext
import com.cynenix.hummingbird.utils.CertificateUtil
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.cert.X509Certificate
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult.HandshakeStatus
import javax.net.ssl.SSLEngineResult.Status
import javax.net.ssl.SSLException
import javax.net.ssl.X509TrustManager

/**
 * TLS on a pipeline's channel: the server side shows a certificate for host signed by the app's
 * CA, the client side reaches the origin with host as SNI. Until the handshake is done the bytes
 * read feed it; after that they are decrypted and passed on.
 */
abstract class TLSBaseHandler : ChannelHandler {
    var host = ""
    var isClient = false
    lateinit var sslEngine: SSLEngine
    var isHandshakeDone = false

    /**
     * Network bytes that are not a whole TLS record yet.
     */
    private var pendingBuffer: ByteBuffer = EMPTY_BUFFER

    fun initTLS() {
        if (isClient) {
            // the captured app checks what it is shown; the proxy takes any origin certificate
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf(AcceptAllTrustManager()), null)
            sslEngine = context.createSSLEngine(host, 443)
            sslEngine.useClientMode = true
            runCatching { SNIHostName(host) }.getOrNull()?.let { name ->
                sslEngine.sslParameters = sslEngine.sslParameters.apply { serverNames = listOf(name) }
            }
        } else {
            sslEngine = CertificateUtil.share.serverContext(host).createSSLEngine()
            sslEngine.useClientMode = false
        }
        sslEngine.beginHandshake()
    }

    fun handleHandshake(context: ChannelHandlerContext, buffer: ByteBuffer) {
        pendingBuffer = pendingBuffer.merge(buffer)
        while (!isHandshakeDone) {
            when (sslEngine.handshakeStatus) {
                HandshakeStatus.NEED_UNWRAP, HandshakeStatus.NEED_UNWRAP_AGAIN -> {
                    val result = sslEngine.unwrap(pendingBuffer, ByteBuffer.allocate(sslEngine.session.applicationBufferSize))
                    if (result.status == Status.BUFFER_UNDERFLOW) {
                        break
                    }
                    if (result.status == Status.CLOSED) {
                        throw SSLException("Closed during the handshake")
                    }
                }
                HandshakeStatus.NEED_WRAP, HandshakeStatus.NEED_TASK -> step(context)
                else -> isHandshakeDone = true
            }
        }
        pendingBuffer = pendingBuffer[pendingBuffer.position(), pendingBuffer.remaining()]
        if (isHandshakeDone) {
            onHandshakeDone(context, pendingBuffer)
            // application data that came with the end of the handshake
            if (pendingBuffer.limit() > 0) {
                channelRead(context, EMPTY_BUFFER)
            }
        }
    }

    abstract fun onHandshakeDone(context: ChannelHandlerContext, buffer: ByteBuffer)

    override fun channelRead(context: ChannelHandlerContext, buffer: ByteBuffer) {
        if (!isHandshakeDone) {
            handleHandshake(context, buffer)
            return
        }
        pendingBuffer = pendingBuffer.merge(buffer)
        val plain = ByteArrayOutputStream()
        while (pendingBuffer.hasRemaining()) {
            val output = ByteBuffer.allocate(sslEngine.session.applicationBufferSize)
            val result = sslEngine.unwrap(pendingBuffer, output)
            if (result.status == Status.BUFFER_UNDERFLOW || result.status == Status.CLOSED) {
                break
            }
            output.flip()
            plain.write(output.array(), 0, output.limit())
            // post-handshake messages (session tickets, key updates) may need an answer
            while (step(context)) {}
        }
        pendingBuffer = pendingBuffer[pendingBuffer.position(), pendingBuffer.remaining()]
        if (plain.size() > 0) {
            context.fireChannelRead(ByteBuffer.wrap(plain.toByteArray()))
        }
    }

    /**
     * Runs a delegated task, or sends what the engine wants to send; false when it wants neither.
     */
    private fun step(context: ChannelHandlerContext): Boolean {
        when (sslEngine.handshakeStatus) {
            HandshakeStatus.NEED_TASK -> sslEngine.delegatedTask?.run()
            HandshakeStatus.NEED_WRAP -> {
                val output = ByteBuffer.allocate(sslEngine.session.packetBufferSize)
                if (sslEngine.wrap(EMPTY_BUFFER, output).status == Status.CLOSED) {
                    throw SSLException("Closed during the handshake")
                }
                output.flip()
                while (output.hasRemaining()) {
                    context.channel.write(output)
                }
            }
            else -> return false
        }
        return true
    }

    private class AcceptAllTrustManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }
}
