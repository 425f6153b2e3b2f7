/*
 * Reads and rewrites fields of an IPv4 header in place, at fixed offsets in the wrapped byte
 * array. The checksum setter ignores the value it is given. It zeroes the checksum field, sums the
 * header as 16-bit words with getSum, folds the carries and stores the one's complement. ipSum
 * adds up the source and destination addresses so that a subclass can reuse them in a
 * pseudo-header sum.
 */
package com.cynenix.hummingbird.utils

import com.cynenix.hummingbird.common.getUInt
import com.cynenix.hummingbird.common.getUShort
import com.cynenix.hummingbird.common.setUInt
import com.cynenix.hummingbird.common.setUShort

@ExperimentalUnsignedTypes
open class IpPacketUtil(val packet: ByteArray) {

    /**
     * IHL is the low nibble of byte 0, counted in 32-bit words, so a first byte of 0x45 gives 4 *
     * 5 = 20 bytes.
     */
    val headerLen: Int
        get() = 4 * (packet[0].toInt() and 0x0F)

    val protocol: PacketProtocol
        get() {
            // Any protocol byte other than 6 or 17 maps to OTHER.
            return PacketProtocol.values().find { it.value == packet[9] } ?: PacketProtocol.OTHER
        }

    var sourceIp: UInt
        get() = packet.getUInt(12)
        set(value) = packet.setUInt(12, value)

    var destinationIp: UInt
        get() = packet.getUInt(16)
        set(value) = packet.setUInt(16, value)

    open var checksum: UShort
        get() = packet.getUShort(10)
        set(_) {
            packet.setUShort(10, 0u)

            var sum = getSum(headerLen)

            // Carries above bit 15 are added back until none remain, so 0x1FFFE becomes 0xFFFE + 1
            // = 0xFFFF.
            while (sum shr 16 > 0) {
                sum = (sum and 0xFFFFL) + (sum shr 16)
            }
            packet.setUShort(10, sum.inv().toUShort())
        }

    val totalLen: UShort
        get() = packet.getUShort(2)

    val dataLen: UShort
        get() = (totalLen - headerLen.toUShort()).toUShort()

    val ipSum: Long
        get() = getSum(8, 12)

    // Sums 16-bit big-endian words; an odd trailing byte is padded with zero.
    fun getSum(len: Int, offset: Int = 0): Long {
        var sum = 0L
        var length = len
        var index = offset
        while (length > 1) {
            sum += packet.getUShort(index).toLong()
            index += 2
            length -= 2
        }
        if (length > 0) {
            sum += (packet[index].toInt() and 0xFF) shl 8
        }
        return sum
    }

    companion object {
        const val minIpPacketLen: Int = 20
    }
}
