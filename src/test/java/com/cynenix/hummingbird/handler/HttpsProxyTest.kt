package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.Origin
import com.cynenix.hummingbird.common.AppConfig
import com.cynenix.hummingbird.common.ProxyConfig
import com.cynenix.hummingbird.idleUntil
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.services.ProxyServer
import com.cynenix.hummingbird.utils.CertificateUtil
import com.cynenix.hummingbird.utils.HttpTaskUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.Socket
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory

@RunWith(RobolectricTestRunner::class)
class HttpsProxyTest {
    private lateinit var proxy: ProxyServer
    private val body = ByteArray(150_000) { (it % 251).toByte() }
    private val answer = "HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body
    // the origin's own certificate, from another CA
    private val origin = Origin(CertificateUtil(File.createTempFile("origin", ".p12").apply { delete() })
        .serverContext("localhost").serverSocketFactory.createServerSocket(0)) { answer }

    @Before
    fun setUp() {
        HttpTaskUtil.share.items.clear()
        proxy = ProxyServer(ProxyConfig.port).apply { start() }
    }

    @After
    fun tearDown() {
        proxy.stop()
        origin.close()
    }

    /** CONNECT through the proxy, then TLS over that tunnel. */
    private fun connect(context: SSLContext): SSLSocket {
        val plain = Socket("127.0.0.1", ProxyConfig.port)
        plain.soTimeout = 10_000
        plain.getOutputStream().write("CONNECT localhost:${origin.port} HTTP/1.1\r\nHost: localhost:${origin.port}\r\n\r\n".toByteArray())
        assertEquals("HTTP/1.0 200 Connection established\r\n\r\n", String(plain.getInputStream().readNBytes(39)))
        val socket = context.socketFactory.createSocket(plain, "localhost", ProxyConfig.port, true) as SSLSocket
        socket.sslParameters = socket.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        return socket
    }

    @Test
    fun httpsIsDecryptedRecordedAndRelayedWithACertificateOfTheAppsCa() {
        val ca = CertificateUtil.share.caCertificate
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trust.init(KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca) })
        val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }

        connect(context).use {
            it.outputStream.write("GET /big HTTP/1.1\r\nHost: localhost:${origin.port}\r\n\r\n".toByteArray())
            assertArrayEquals(answer, it.inputStream.readNBytes(answer.size))
            val shown = it.session.peerCertificates[0] as X509Certificate
            assertTrue(shown.subjectX500Principal.name.contains("CN=localhost"))
            shown.verify(ca.publicKey)
            assertTrue(ca.subjectX500Principal.name.contains("O=${AppConfig.caCertOrganization}"))
        }

        idleUntil { HttpTaskUtil.share.items.firstOrNull()?.response?.body?.size == body.size }
        val item = HttpTaskUtil.share.items.first()
        assertEquals("https", item.request!!.protocol)
        assertEquals("localhost", item.request!!.distanceHost)
        assertEquals("/big", item.request!!.url)
        assertTrue(String(item.request!!.headerRaw).startsWith("GET /big HTTP/1.1"))
        assertArrayEquals(body, item.response!!.body)
        assertTrue(item.request!!.isUnpack && item.response!!.isUnpack)
        assertTrue(origin.requests.single().startsWith("GET /big HTTP/1.1"))

        // the CA is kept in its file: a second start reads the same one
        val file = File(App.instance.filesDir, "second-start.p12")
        assertArrayEquals(CertificateUtil(file).caCertificate.encoded, CertificateUtil(file).caCertificate.encoded)
    }

    @Test
    fun aClientThatDoesNotTrustTheCaFailsAndTheProxyGoesOn() {
        try {
            connect(SSLContext.getDefault()).use { it.startHandshake() }
            fail("handshake should fail")
        } catch (e: SSLException) {
        }
        Socket("127.0.0.1", ProxyConfig.port).use {
            it.getOutputStream().write("CONNECT localhost:1 HTTP/1.1\r\nHost: localhost:1\r\n\r\n".toByteArray())
            assertEquals("HTTP/1.0 200", String(it.getInputStream().readNBytes(12)))
        }
    }
}
