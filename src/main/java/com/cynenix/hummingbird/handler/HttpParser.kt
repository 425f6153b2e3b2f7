/*
 * Splits an incoming byte stream into HTTP messages and reports each one to a callback as head,
 * body and end events. Every call first appends the new bytes to pendingBuffer. In the head state
 * it looks for the blank line that ends the header, builds a request or response header and
 * switches to body. The body is framed by chunked encoding or by contentLength, counted in
 * receivedLength. end then resets to head, and any bytes left after a boundary are fed back
 * through parse.
 */
package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.common.getArray
import com.cynenix.hummingbird.common.get
import com.cynenix.hummingbird.common.merge
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.util.zip.GZIPInputStream

class HttpParser(
    val type: HttpType,
    val isHttps: Boolean
) {
    companion object {
        /**
         * CR LF CR LF, the blank line that ends an HTTP header.
         */
        val splitByte = byteArrayOf(13, 10, 13, 10)
    }

    /**
     * The current phase; parse dispatches on it, and end sets it back to head.
     */
    var status = HttpParserResult.head

    /**
     * Bytes received but not yet passed to the callback; each call to parse merges its buffer in
     * here first.
     */
    var pendingBuffer: ByteBuffer = EMPTY_BUFFER

    var header: HttpHeader? = null

    /**
     * Body bytes counted so far for a message framed by contentLength; end resets it to zero.
     */
    var receivedLength = 0

    fun parse(
        buffer: ByteBuffer,
        callback: (HttpParserResult, ByteBuffer, HttpHeader?, ByteBuffer?) -> Unit
    ) {

        pendingBuffer = pendingBuffer.merge(buffer)

        when (status) {
            HttpParserResult.head -> {
                // Tries every start position where four bytes still fit, e.g. limit 10 gives i
                // from 0 to 6; below four bytes the range is empty and the data waits for the next
                // call.
                for (i in 0..(pendingBuffer.limit() - splitByte.size)) {
                    if (pendingBuffer.get(i) == splitByte[0] && pendingBuffer[i, splitByte.size].array()
                            .contentEquals(splitByte)
                    ) {
                        // The header is parsed from the bytes before the blank line, without the
                        // terminator.
                        header = when (type) {
                            HttpType.Request -> {
                                HttpRequestHeader(
                                    isHttps
                                ).parse(pendingBuffer[0, i])
                            }
                            HttpType.Response -> {
                                HttpResponseHeader(
                                    isHttps
                                ).parse(pendingBuffer[0, i])
                            }
                        }
                        status = HttpParserResult.body

                        // The head event carries the raw header bytes including the terminator,
                        // e.g. with i = 100 it passes bytes 0 to 103.
                        callback(
                            HttpParserResult.head,
                            pendingBuffer[0, i + splitByte.size],
                            header!!,
                            null
                        )
                        val extra = pendingBuffer[i + splitByte.size, pendingBuffer.limit() - (i + splitByte.size)]
                        pendingBuffer = EMPTY_BUFFER
                        // a message without a body ends with its header
                        if (!header!!.isChunked && header!!.contentLength <= 0) {
                            end(EMPTY_BUFFER, callback)
                        }
                        if (extra.limit() > 0) {
                            // handle remaining body data, or the next message
                            parse(extra, callback)
                        }
                        // Returning ends the scan, because any recursive call has already consumed
                        // everything after the header.
                        return

                    }
                }
            }
            HttpParserResult.body -> {
                val header = header!!

                if (header.isChunked) {
                    var offset = 0
                    var i = 0
                    // Looks for the CRLF that ends each chunk-size line; offset marks the first
                    // byte not yet passed on.
                    loop@ while (i <= pendingBuffer.limit() - 2) {
                        if (pendingBuffer.get(i) == 13.toByte() && pendingBuffer.get(i + 1) == 10.toByte()) {
                            // The size line between offset and the CRLF is read as hex, so "1a"
                            // gives 26, and a complete chunk then needs i + 26 + 4 bytes in the
                            // buffer.
                            val chunkLength =
                                pendingBuffer[offset, i - offset].array().toString(Charsets.UTF_8).toInt(16)

                            // 是否完整
                            if (chunkLength < 0 || i.toLong() + chunkLength + 4 > pendingBuffer.limit()) {
                                // not complete
                                break@loop
                            }

                            // For the zero-size last chunk, i + 4 covers its CRLF and the empty
                            // line after it, so the end event gets the bytes from offset through
                            // that point.
                            if (chunkLength == 0) {
                                // end: the last chunk is passed on, what follows is the next message
                                val extra = pendingBuffer[i + 4, pendingBuffer.limit() - (i + 4)]
                                end(pendingBuffer[offset, i + 4 - offset], callback)
                                pendingBuffer = EMPTY_BUFFER
                                if (extra.limit() > 0) {
                                    parse(extra, callback)
                                }
                                return
                            } else {
                                // Each data chunk is passed on in two forms: the raw bytes from
                                // its size line through its trailing CRLF, and the chunk data
                                // alone, gunzipped when the header asks for gzip.
                                callback(
                                    HttpParserResult.body,
                                    pendingBuffer[offset, i - offset + chunkLength + 4],
                                    null,
                                    parseGzip(pendingBuffer[i + 2, chunkLength])
                                )

                                // skip the chunk data and its trailing CRLF
                                offset = i + chunkLength + 2 + 2
                                i = offset
                            }
                        } else {
                            i++
                        }
                    }
                    // keep only what was not passed on yet
                    pendingBuffer = pendingBuffer[offset, pendingBuffer.limit() - offset]
                } else {
                    // Takes no more than the bytes still owed: with contentLength 100, 60 received
                    // and 70 pending, length is 40 and the other 30 become extra.
                    val length = minOf(pendingBuffer.limit(), header.contentLength - receivedLength)
                    val body = pendingBuffer[0, length]
                    val extra = pendingBuffer[length, pendingBuffer.limit() - length]
                    receivedLength += length
                    pendingBuffer = EMPTY_BUFFER
                    callback(HttpParserResult.body, body, null, parseGzip(body))
                    // The message ends only once the whole body is in, and extra is then parsed as
                    // the start of the next message.
                    if (receivedLength >= header.contentLength) {
                        end(EMPTY_BUFFER, callback)
                        if (extra.limit() > 0) {
                            parse(extra, callback)
                        }
                    }
                }

            }
            else -> {

            }
        }


    }

    /**
     * Reports the end of a message, then waits for the head of the next one on the connection.
     */
    private fun end(
        data: ByteBuffer,
        callback: (HttpParserResult, ByteBuffer, HttpHeader?, ByteBuffer?) -> Unit
    ) {
        // The status is end only while the callback runs, and then returns to head.
        status = HttpParserResult.end
        callback(HttpParserResult.end, data, null, null)
        status = HttpParserResult.head
        receivedLength = 0
    }

    /**
     * Returns the gunzipped contents when the current header has isGzip set, or the input
     * unchanged if decompression throws; header must already be set.
     */
    fun parseGzip(data: ByteBuffer): ByteBuffer {
        if (header!!.isGzip) {
            return try {
                ByteBuffer.wrap(GZIPInputStream(ByteArrayInputStream(data.getArray())).readBytes())
            } catch (e: Exception) {

                data
            }
        } else {
            return data
        }
    }

}
