/*
 * Tracks outgoing TCP flows keyed by local source port and records which app uid owns each flow.
 * addTcpSession returns early when the port already maps to the same destination. Otherwise it
 * builds a new session and asks ConnectivityManager for the owner uid on Android Q and later, or
 * scans /proc through UidDumper on older versions. It then replaces the map entry. One shared
 * instance lives in the companion.
 */
package com.cynenix.hummingbird.utils

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.system.OsConstants

import com.cynenix.hummingbird.common.toIpString
import com.cynenix.hummingbird.services.App

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class SocketSession {

    class TcpSession(val destinationPort: UShort = 0u, val destinationIp: UInt = 0u) {
        /**
         * -1 means the owner is unknown, and it stays so on Q and later when no
         * ConnectivityManager was obtained.
         */
        var uid: Int = -1
    }

    @ExperimentalUnsignedTypes
    val tcpSessions: ConcurrentHashMap<UShort, TcpSession> = ConcurrentHashMap(1024)

    private val connManager: ConnectivityManager? =
        App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    @ExperimentalUnsignedTypes
    fun addTcpSession(tcpPacket: TcpPacketUtil) {
        val session = tcpSessions[tcpPacket.sourcePort]
        // With no session for the port, the safe call yields null, which never equals a port, so a
        // lookup follows.
        if (session?.destinationPort == tcpPacket.destinationPort &&
            session.destinationIp == tcpPacket.destinationIp) {
            return
        }

        val newSession = TcpSession(tcpPacket.destinationPort, tcpPacket.destinationIp)
        // getConnectionOwnerUid is available only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connManager?.let {
                newSession.uid = connManager.getConnectionOwnerUid(
                    OsConstants.IPPROTO_TCP,
                    InetSocketAddress(
                        tcpPacket.sourceIp.toIpString(),
                        tcpPacket.sourcePort.toInt()
                    ),
                    InetSocketAddress(
                        tcpPacket.destinationIp.toIpString(),
                        tcpPacket.destinationPort.toInt()
                    )
                )
            }
        } else {
            newSession.uid = UidDumper.share.findUidByTcpPacket(tcpPacket)
        }

        // A reused source port with a new destination overwrites the earlier session.
        tcpSessions[tcpPacket.sourcePort] = newSession
    }

    companion object {
        val share:SocketSession = SocketSession()
    }
}
