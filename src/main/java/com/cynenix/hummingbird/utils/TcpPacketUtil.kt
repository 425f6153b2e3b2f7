/*
 * Extends the IPv4 view to the TCP segment that starts right after the IP header, adding the
 * ports, the header length and a TCP checksum. Static helpers recognise a TLS handshake record
 * header and extract the SNI host name from a ClientHello. The checksum setter ignores its
 * argument and recomputes the sum over the pseudo-header (addresses, protocol, segment length)
 * plus the whole segment.
 */
package com.cynenix.hummingbird.utils

import com.cynenix.hummingbird.common.get
import com.cynenix.hummingbird.common.getUShort
import com.cynenix.hummingbird.common.setUShort

import java.nio.ByteBuffer

import kotlin.text.Charsets

@ExperimentalUnsignedTypes
class TcpPacketUtil(packet: ByteArray) : IpPacketUtil(packet) {
    /**
     * This is read once at construction, so it does not follow later edits to the IP header
     * length.
     */
    var tcpOffset = headerLen
    val tcpHeaderLen: Int
        get() = 4 * ((packet[tcpOffset + 12].toUInt() and 0xFFu) shr 4).toInt()
    val tcpDataLen: UShort
        get() = (dataLen - tcpHeaderLen.toUShort()).toUShort()

    var sourcePort: UShort
        get() = packet.getUShort(tcpOffset)
        set(value) = packet.setUShort(tcpOffset, value)

    var destinationPort: UShort
        get() = packet.getUShort(tcpOffset + 2)
        set(value) = packet.setUShort(tcpOffset + 2, value)

    override var checksum: UShort
        get() = packet.getUShort(tcpOffset + 16)
        set(value) {
            packet.setUShort( tcpOffset + 16, 0u)

            // The pseudo-header is ipSum for both addresses, the protocol byte masked to be
            // unsigned, and the TCP length, which is dataLen (IP total minus IP header).
            var sum = ipSum + (protocol.value.toLong() and 0xFFL) + dataLen.toLong()
            // The segment is summed from tcpOffset for dataLen bytes, with the checksum field
            // already zeroed.
            sum += getSum(dataLen.toInt(), tcpOffset)

            while (sum shr 16 > 0) {
                sum = (sum and 0xFFFFL) + (sum shr 16)
            }

            packet.setUShort( tcpOffset + 16, sum.inv().toUShort())
        }

    companion object {
        fun isTlsHandshake(buffer: ByteBuffer): Boolean {
            if (buffer.limit() < 3)
                return false

            // Content type 0x16 is handshake, and the two version bytes after it must each be at
            // most 3.
            if (buffer[0].toUInt() != 0x16u) {
                return false
            }

            if (buffer[1].toUInt() > 0x03u) {
                return false
            }

            if (buffer[2].toUInt() > 0x03u) {
                return false
            }

            return true
        }


        fun parseSNI(buffer: ByteArray) : String? {
            try {
                // 43 skips the 5-byte record header, the 4-byte handshake header, the 2-byte
                // client version and the 32-byte random, and lands on the session ID length byte.
                var offset = 43

                // Each variable field is skipped together with its length prefix: 1 byte for
                // session ID and compression, 2 for cipher suites.
                val sessionIDLength = buffer[offset] + 1
                offset += sessionIDLength

                val cipherSuitesLength = buffer.getUShort(offset) + 2u
                offset += cipherSuitesLength.toInt()

                val compressionMethodsLength = buffer[offset] + 1
                offset += compressionMethodsLength

                val extensionLen = buffer.getUShort(offset).toInt()
                var extensions = buffer.get(offset + 2, extensionLen)
                var extensionOffset = 0
                // Each extension is a 2-byte type and a 2-byte length followed by the data, so the
                // cursor moves on by 4 plus the data length.
                while (extensionOffset < extensions.size) {
                    val type = extensions.getUShort(extensionOffset).toInt()
                    val len = extensions.getUShort(extensionOffset + 2).toInt()
                    val data = extensions.get(extensionOffset + 4, len)
                    extensionOffset += data.size + 4

                    if (type == 0) {
                        // The server_name data holds a 2-byte list length, a 1-byte name type and
                        // the 2-byte name length at index 3, with the name from index 5. Only the
                        // first name is returned.
                        val host = data.get(5, data.getUShort(3).toInt())
                        return String(host, Charsets.UTF_8)
                    }
                }
            } catch (e: Exception) { }

            return null
        }
    }
}
