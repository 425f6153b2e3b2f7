package com.cynenix.hummingbird.common

import java.nio.ByteBuffer
import java.text.SimpleDateFormat

/**
 * 从 ByteBuffer 获取 ByteBuffer
 * @param offset 开始获取的位置
 * @param length 获取的长度
 * @return ByteBuffer
 */
operator fun ByteBuffer.get(offset: Int, length: Int): ByteBuffer {
    // This is an absolute read. It copies bytes offset until offset+length and never moves this
    // buffer's position.
    val result = ByteBuffer.allocate(length)
    for (i in 0 until length) {
        result.put(this[offset + i])
    }
    // Flip rewinds the result to position 0 so it reads from the start. A zero-limit source can
    // only be copied with length 0.
    if (this.limit() > 0) {
        result.flip()
    }
    return result
}

/**
 * Gets the byte array of the remaining bytes in a byte buffer.
 *
 * eg. ByteBuffer.array create a byte array with a length of ByteBuffer capacity,
 * but if ByteBuffer's position or limit was changed, then ByteBuffer.array().length != ByteBuffer.remaining
 * @return byteArray
 */
fun ByteBuffer.getArray(): ByteArray {
    // This copies from index 0 of the backing array and ignores position. It needs a heap buffer
    // whose data starts at index 0.
    return this.array().get(0, this.remaining())
}

/**
 * Merge Two ByteBuffer
 * @param value The Second ByteBuffer
 * @return The merged ByteBuffer
 */
fun ByteBuffer.merge(value: ByteBuffer): ByteBuffer {
    // Capacity is the sum of both limits, but put copies only each buffer's remaining bytes, and
    // it moves both source positions to their limits.
    return ByteBuffer.allocate(this.limit() + value.limit())
        .put(this)
        .put(value)
        .apply {
            // After rewind the merged buffer is read from position 0.
            rewind()
        }
}

/**
 * Get value from bytes by index.
 * @param at The start index.
 * @param length The length to get.
 * @return bytes
 */
fun ByteArray.get(at: Int, length: Int): ByteArray {
    // Throws IndexOutOfBoundsException if at + length goes past the array.
    val result = ByteArray(length)
    for (i in 0 until length) {
        result[i] = this[i + at]
    }
    return result
}

/**
 * Set value from bytes by index.
 * @param at The start index.
 * @param bytes The bytes to set.
 * @return bytes
 */
fun ByteArray.set(at: Int, bytes: ByteArray): ByteArray {
    for (i in bytes.indices) {
        this[at + i] = bytes[i]
    }
    return this
}

/**
 * Convert ULong to byte array(BigEndian).
 * @param size The size of byte array.
 * @return The byte array.
 */
fun ULong.toBytes(size: Int): ByteArray {
    val bytes = ByteArray(size)
    for (i in 0 until size) {
        // Big-endian. For example, 0x1234u.toBytes(2) gives [0x12, 0x34]. Bytes above size are
        // dropped.
        bytes[i] = (this shr (8 * (size - i - 1))).toByte()
    }
    return bytes
}

/**
 * Big-endian. For example, [0x01, 0x02] gives 258. Each byte is masked with 0xFF so it does not
 * sign-extend. Above 8 bytes, the first bytes are lost because shift counts wrap.
 */
fun ByteArray.toLong(): Long {
    var result: Long = 0
    for (i in this.indices) {
        result = result or ((this[i].toLong() and 0xFF) shl (8 * (this.indices.last - i)))
    }
    return result
}

fun ByteArray.getUInt(at: Int): UInt = this.get(at, 4).toLong().toUInt()
fun ByteArray.getUShort(at: Int): UShort = this.get(at, 2).toLong().toUShort()

/**
 * Set UInt Value to bytes.
 * @param at The start index.
 * @param value The value to set.
 */
fun ByteArray.setUInt(at: Int, value: UInt) {
    this.set(at, value.toULong().toBytes(4))
}

/**
 * Set UShort Value to bytes.
 * @param at The start index.
 * @param value The value to set.
 */
fun ByteArray.setUShort(at: Int, value: UShort) {
    this.set(at, value.toULong().toBytes(2))
}

/**
 * Convert an IPv4 address to unsigned int.
 * @return Unsigned int value.
 */
fun String.ipToUInt(): UInt {
    var result: UInt
    val split = this.split(".").toTypedArray()
    result = split[0].toUInt() shl 24
    result = result or (split[1].toUInt() shl 16) // addrInt | addr[1] << 16
    result = result or (split[2].toUInt() shl 8) // addrInt | addr[2] << 8
    result = result or split[3].toUInt()
    return result
}

/**
 * Convert an unsigned int to IPv4 address
 * @return IP Address String
 */
fun UInt.toIpString(): String {
    return String.format(
        "%s.%s.%s.%s",
        (this shr 24) and 0xFFu,
        (this shr 16) and 0xFFu,
        (this shr 8) and 0xFFu,
        this and 0xFFu
    )
}

/**
 * Uses the default locale and time zone, and treats the Long as epoch milliseconds.
 */
fun Long.toDefaultDatetime(): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this)
}
