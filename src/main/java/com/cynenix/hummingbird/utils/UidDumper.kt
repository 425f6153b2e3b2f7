/*
 * Finds the uid owning a TCP connection by scanning /proc/net/tcp and then /proc/net/tcp6. It
 * looks for a row whose local and remote address and port equal the packet's source and
 * destination. The first match's uid is returned, and -1 when neither file has one. Each row is
 * split on runs of spaces and is used only if it has exactly 17 fields.
 */
package com.cynenix.hummingbird.utils

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader

class UidDumper {
    private val tcpPaths = arrayOf("/proc/net/tcp", "/proc/net/tcp6")

    companion object {
        var share = UidDumper()
    }

    @ExperimentalUnsignedTypes
    fun findUidByTcpPacket(packet: TcpPacketUtil): Int {
        for (path in tcpPaths) {
            val reader = BufferedReader(InputStreamReader(FileInputStream(path)))
            val uid = findFromStream(packet, reader)
            if (uid != -1) {
                return uid
            }
        }
        return -1
    }

    @ExperimentalUnsignedTypes
    private fun findFromStream(packet: TcpPacketUtil, reader: BufferedReader): Int {
        reader.readLines().forEach {
            // Field 1 is local address:port, field 2 is remote address:port, and field 7 is the
            // uid.
            val line = it.trim().replace(Regex(" +"), " ").split(" ")
            if (line.size != 17) return@forEach
            val localAddress = line[1].split(":")
            // A null from strToIP never equals the packet's address, so such a row is skipped.
            val localIp = localAddress[0].strToIP()
            if (localIp != packet.sourceIp) return@forEach
            // Ports are hex, so "01BB" is 443, and comparing them as Short matches the packet's
            // UShort bits.
            val localPort = localAddress[1].toUShort(16).toShort()
            if (localPort != packet.sourcePort.toShort()) return@forEach

            val remoteAddress = line[2].split(":")
            val remoteIp = remoteAddress[0].strToIP()
            if (remoteIp != packet.destinationIp) return@forEach
            val remotePort = remoteAddress[1].toUShort(16).toShort()
            if (remotePort != packet.destinationPort.toShort()) return@forEach

            return line[7].toInt()
        }
        return -1
    }

    // /proc/net/tcp stores the address as little-endian hex; reverse the byte order.
    private fun String.strToIP(): UInt? {
        if (this.length < 8) return null
        // Only the last 8 hex digits are used, so for tcp6 rows just the final 32 bits of the
        // address are compared. "0100007F" reverses to "7F000001", which is 127.0.0.1.
        val ipItem = this.substring(this.length - 8)
        val a = ipItem.take(2)
        val b = ipItem.substring(2, 4)
        val c = ipItem.substring(4, 6)
        val d = ipItem.takeLast(2)
        val str = "$d$c$b$a"
        return str.toUInt(16)
    }
}
