package com.cynenix.hummingbird.utils

import com.cynenix.hummingbird.common.ProxyConfig
import com.cynenix.hummingbird.common.ipToUInt
import com.cynenix.hummingbird.common.toIpString
import com.cynenix.hummingbird.services.AppVpnService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.math.abs

@OptIn(ExperimentalUnsignedTypes::class)
@RunWith(RobolectricTestRunner::class)
class PacketTest {
    private fun hex(text: String) = text.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    // a SYN from the app (10.1.10.2:40000) to 93.184.216.34:80, and the proxy's SYN-ACK back
    private val syn = hex("4500003c1c4640004006 0000 0a010a02 5db8d822 9c400050a1b2c3d400000000a002faf0 0000 0000" +
        "020405b40402080a009d1b8c0000000001030307")
    private val synAck = hex("4500003c000040004006 0000 0a010a02 5db8d822 140a9c40 0badbeefa1b2c3d5a012fe88 0000 0000" +
        "020405b40402080a00a1b2c3009d1b8c01030307")

    /** Ones' complement sums, computed here apart from the app's code: 0xFFFF when valid. */
    private fun sum(bytes: ByteArray, from: Int, to: Int, start: Long = 0): Long {
        var total = start
        for (i in from until to step 2) total += ((bytes[i].toLong() and 0xFF) shl 8) + (bytes[i + 1].toLong() and 0xFF)
        while (total shr 16 > 0) total = (total and 0xFFFF) + (total shr 16)
        return total
    }

    private fun ipValid(p: ByteArray) = sum(p, 0, 20) == 0xFFFFL
    private fun tcpValid(p: ByteArray) = sum(p, 20, p.size, sum(p, 12, 20) + 6 + (p.size - 20)) == 0xFFFFL

    private fun seal(packet: ByteArray) = packet.also { TcpPacketUtil(it).checksum = 0u; IpPacketUtil(it).checksum = 0u }

    /** VpnThread's transfer, as its run loop calls it on the VPN interface's streams. */
    private fun transfer(thread: VpnThread, packet: ByteArray): ByteArray {
        val input = File.createTempFile("packet", ".in").apply { writeBytes(packet) }
        val output = File.createTempFile("packet", ".out")
        FileInputStream(input).use { i ->
            FileOutputStream(output).use { o ->
                VpnThread::class.java.getDeclaredMethod("transfer", FileInputStream::class.java, FileOutputStream::class.java)
                    .apply { isAccessible = true }.invoke(thread, i, o)
            }
        }
        return output.readBytes()
    }

    private fun rewriteBothWays(): List<ByteArray> {
        val thread = VpnThread(Robolectric.setupService(AppVpnService::class.java).Builder())
        return listOf(transfer(thread, seal(syn.copyOf())), transfer(thread, seal(synAck.copyOf())))
    }

    @Test
    fun tcpPacketsAreRewrittenToTheProxyAndBackWithValidChecksums() {
        assertTrue(ipValid(seal(syn.copyOf())) && tcpValid(seal(syn.copyOf())))
        val (out, back) = rewriteBothWays()

        val toProxy = TcpPacketUtil(out)
        assertEquals("93.184.216.34", toProxy.sourceIp.toIpString())
        assertEquals(40000, toProxy.sourcePort.toInt())
        assertEquals(ProxyConfig.host, toProxy.destinationIp.toIpString())
        assertEquals(ProxyConfig.port, toProxy.destinationPort.toInt())
        assertTrue(ipValid(out) && tcpValid(out))

        val toApp = TcpPacketUtil(back)
        assertEquals("93.184.216.34", toApp.sourceIp.toIpString())
        assertEquals(80, toApp.sourcePort.toInt())
        assertEquals(ProxyConfig.host, toApp.destinationIp.toIpString())
        assertEquals(40000, toApp.destinationPort.toInt())
        assertTrue(ipValid(back) && tcpValid(back))
        assertArrayEquals(synAck.copyOfRange(24, 36), back.copyOfRange(24, 36))
    }

    @Test
    fun pcapFileOpensInTsharkWithRightTimesAndChecksums() {
        val packets = rewriteBothWays()
        PCAPDumper().write(packets[0])
        // the file is appended to across runs, its header written once
        val dumper = PCAPDumper()
        dumper.write(packets[1])

        val tshark = ProcessBuilder("tshark", "-r", dumper.file.path, "-o", "ip.check_checksum:TRUE", "-o", "tcp.check_checksum:TRUE",
            "-T", "fields", "-e", "frame.time_epoch", "-e", "ip.checksum.status", "-e", "tcp.checksum.status", "-e", "tcp.srcport")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val lines = tshark.inputStream.bufferedReader().readLines()
        assertEquals(0, tshark.waitFor())
        assertEquals(2, lines.size)
        val now = System.currentTimeMillis() / 1000.0
        lines.forEach {
            val fields = it.split("\t")
            assertTrue(it, abs(fields[0].toDouble() - now) < 60)
            assertEquals("1", fields[1])
            assertEquals("1", fields[2])
        }
        assertEquals(listOf("40000", "80"), lines.map { it.split("\t")[3] })
    }

    @Test
    fun uidDumperFindsTheOwnerOfALoopbackConnection() {
        val uid = File("/proc/self/status").readLines().first { it.startsWith("Uid:") }.split(Regex("\\s+"))[1].toInt()
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(InetAddress.getLoopbackAddress(), server.localPort).use { client ->
                val packet = seal(syn.copyOf())
                TcpPacketUtil(packet).apply {
                    sourceIp = "127.0.0.1".ipToUInt()
                    destinationIp = "127.0.0.1".ipToUInt()
                    sourcePort = client.localPort.toUShort()
                    destinationPort = server.localPort.toUShort()
                }
                assertEquals(uid, UidDumper.share.findUidByTcpPacket(TcpPacketUtil(packet)))
            }
        }
    }
}
