package com.cynenix.hummingbird.nio

import java.net.Socket
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

import javax.net.ssl.SSLEngine

class WrapSocketChannel(val channel: SocketChannel) {

    var sslEngine: SSLEngine? = null

    fun write(src: ByteBuffer): Int {

        if (sslEngine != null) {
            // encrypt the outgoing data before writing it to the channel
            val session = sslEngine!!.session
            // One packet-sized buffer holds a single wrap() result.
            val buf = ByteBuffer.allocateDirect(session.packetBufferSize)
            // Only one wrap() runs, so data larger than one record may be left in src.
            sslEngine!!.wrap(src, buf)
            (buf as Buffer).flip()
            return  channel.write(buf)
        }

        // Without an engine, bytes are written as plain text.
        return channel.write(src)
    }

    fun read(dst: ByteBuffer): Int {
        return channel.read(dst)
    }

    fun close() {
        channel.close()
    }

    fun socket() : Socket {
        return channel.socket()
    }
}
