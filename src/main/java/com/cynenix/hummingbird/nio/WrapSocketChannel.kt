package com.cynenix.hummingbird.nio

import java.net.Socket
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult

class WrapSocketChannel(val channel: SocketChannel) {

    var sslEngine: SSLEngine? = null

    fun write(src: ByteBuffer): Int {

        if (sslEngine != null) {
            // encrypt the outgoing data before writing it to the channel
            val session = sslEngine!!.session
            // One packet-sized buffer holds a single wrap() result, so wrap() runs once a record
            // until all of src is sent.
            val buf = ByteBuffer.allocateDirect(session.packetBufferSize)
            var written = 0
            while (src.hasRemaining()) {
                (buf as Buffer).clear()
                if (sslEngine!!.wrap(src, buf).status != SSLEngineResult.Status.OK) {
                    break
                }
                (buf as Buffer).flip()
                while (buf.hasRemaining()) {
                    written += channel.write(buf)
                }
            }
            return written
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
