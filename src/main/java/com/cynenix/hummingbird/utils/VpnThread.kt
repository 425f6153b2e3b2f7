/*
 * Establishes a VPN interface from the given builder, then loops reading IP packets from its
 * descriptor, rewriting TCP addresses so that traffic is steered to and from the proxy in
 * ProxyConfig, and writes every packet back to the same descriptor. Outbound TCP is recorded in
 * SocketSession.share before rewriting, and replies from the proxy port are matched against those
 * sessions. interrupt() closes both streams so that the blocking read fails and run() ends.
 */
package com.cynenix.hummingbird.utils

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import com.cynenix.hummingbird.common.ProxyConfig
import com.cynenix.hummingbird.common.ipToUInt
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class VpnThread(
    private val builder: VpnService.Builder
): Thread() {
    /**
     * Assigned only inside run(), so reading it before the thread has started throws.
     */
    lateinit var vpnDescriptor: ParcelFileDescriptor
    private var inputStream: FileInputStream? = null
    private var outputStream: FileOutputStream? = null

    override fun run() {
        super.run()
        vpnDescriptor = builder.establish() ?: throw Exception("Vpn establish fail")
        val fileDescriptor = vpnDescriptor.fileDescriptor?: throw Exception("Get vpn fileDescriptor fail")
        inputStream = FileInputStream(fileDescriptor)
        outputStream = FileOutputStream(fileDescriptor)
        // read() blocks, so interrupt() closes the streams to unblock it rather than relying on
        // the flag alone; the read then fails, which ends the thread.
        while (!this.isInterrupted) {
            try {
                transfer(inputStream!!, outputStream!!)
            } catch (ex: IOException) {
                break
            }
        }
    }

    private fun transfer(inputStream: FileInputStream, outputStream: FileOutputStream) {
        val buffer = ByteArray(4096)
        val length = inputStream.read(buffer)
        // Also covers -1 at end of stream; such reads are dropped without being written back.
        if (length < IpPacketUtil.minIpPacketLen) return
        val packet = IpPacketUtil(buffer)
        when(packet.protocol) {
            PacketProtocol.TCP -> {
                val tcpPacket = TcpPacketUtil(buffer)
                transferTcp(tcpPacket)
            }
            else -> {

            }
        }
        // Zeroed for every packet written, whatever its protocol.
        packet.checksum = 0u
        try {
            outputStream.write(buffer, 0, length)
        } catch (ex: IOException) {
            Log.e(this.javaClass.name, ex.message ?: "")
        }
    }

    private fun transferTcp(tcpPacket: TcpPacketUtil) {

        if (tcpPacket.sourcePort != ProxyConfig.port.toUShort()) {
            SocketSession.share.addTcpSession(tcpPacket)
            tcpPacket.sourceIp = tcpPacket.destinationIp
            tcpPacket.destinationIp = ProxyConfig.host.ipToUInt()
            tcpPacket.destinationPort = ProxyConfig.port.toUShort()
        } else {
            // Socket to vpn
            val sessionKey = tcpPacket.destinationPort
            // With no session, the packet is still written back by transfer(), unchanged.
            val session = SocketSession.share.tcpSessions[sessionKey] ?: return
            tcpPacket.sourceIp = session.destinationIp
            tcpPacket.sourcePort = session.destinationPort
            tcpPacket.destinationIp = ProxyConfig.host.ipToUInt()
        }

        tcpPacket.checksum = 0u
    }

    override fun interrupt() {
        // Does nothing for streams that run() has not opened yet.
        inputStream?.close()
        outputStream?.close()
        super.interrupt()
    }
}
