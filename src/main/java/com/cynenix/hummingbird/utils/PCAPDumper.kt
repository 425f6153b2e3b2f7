/*
 * Appends captured packets, in pcap format, to packet.pcap in the app's files directory. The
 * constructor opens the file for appending and writes the global header only when the file is
 * empty, so later runs keep adding records to one capture. The shared instance in the companion is
 * built on first access. Each write emits a 16-byte record header and then the packet bytes, and
 * flushes every time.
 */
package com.cynenix.hummingbird.utils

import com.cynenix.hummingbird.common.toBytes
import com.cynenix.hummingbird.services.App

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

class PCAPDumper {
    var file: File = File(App.instance.filesDir, "packet.pcap")
    var output: FileOutputStream

    init {
        output = FileOutputStream(file, true)
        if (file.length() <= 0) {
            initPacket()
        }
    }

    // pcap global header: magic, version 2.4, zone, sigfigs, snaplen, link type 101 (raw IP)
    fun initPacket() {
        output.write(0xa1b2c3d4uL.toBytes(4))
        output.write(2uL.toBytes(2))
        output.write(4uL.toBytes(2))
        output.write(0uL.toBytes(4))
        output.write(0uL.toBytes(4))
        output.write(65535uL.toBytes(4))
        output.write(101uL.toBytes(4))
        output.flush()
    }

    @Throws(IOException::class)
    fun write(packet: ByteArray) {
        // Record timestamp: seconds, then microseconds.
        val time = Date().time
        output.write((time / 1000).toULong().toBytes(4))
        // The millisecond remainder becomes microseconds, so 1234 ms gives 234000.
        output.write((time % 1000 * 1000).toULong().toBytes(4))
        // Captured length and original length are both the full packet size, with no cut to the
        // 65535 snaplen.
        output.write(packet.size.toULong().toBytes(4))
        output.write(packet.size.toULong().toBytes(4))

        output.write(packet)
        output.flush()
    }

    companion object {
        val share : PCAPDumper = PCAPDumper()
    }
}
