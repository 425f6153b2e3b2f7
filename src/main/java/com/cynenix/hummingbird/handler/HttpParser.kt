package com.cynenix.hummingbird.handler

import com.cynenix.hummingbird.common.array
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
        val splitByte = byteArrayOf(13, 10, 13, 10)
    }

    var status = HttpParserResult.head

    var pendingBuffer: ByteBuffer = EMPTY_BUFFER

    var header: HttpHeader? = null

    var receivedLength = 0

    fun parse(
        buffer: ByteBuffer,
        callback: (HttpParserResult, ByteBuffer, HttpHeader?, ByteBuffer?) -> Unit
    ) {

        pendingBuffer = merge(pendingBuffer, buffer)

        when (status) {
            HttpParserResult.head -> {
                for (i in 0..(pendingBuffer.limit() - splitByte.size)) {
                    if (pendingBuffer.get(i) == splitByte[0] && pendingBuffer[i, splitByte.size].array()
                            .contentEquals(splitByte)
                    ) {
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

                        callback(
                            HttpParserResult.head,
                            pendingBuffer[0, i + splitByte.size],
                            header!!,
                            null
                        )
                        if (i + splitByte.size < pendingBuffer.limit()) {
                            // handle remaining body data
                            val extra = pendingBuffer[i + splitByte.size, pendingBuffer.limit() - (i + splitByte.size)]
                            pendingBuffer = EMPTY_BUFFER
                            parse(extra, callback)
                            return
                        } else {
                            pendingBuffer = EMPTY_BUFFER
                            return
                        }

                    }
                }
            }
            HttpParserResult.body -> {
                val header = header!!

                receivedLength += pendingBuffer.limit()

                if (header.isChunked) {
                    var offset = 0
                    var i = 0
                    loop@ while (i <= pendingBuffer.limit() - 2) {
                        if (pendingBuffer.get(i) == 13.toByte() && pendingBuffer.get(i + 1) == 10.toByte()) {
                            val chunkLength =
                                pendingBuffer[offset, i - offset].array().toString(Charsets.UTF_8).toInt(16)

                            // 是否完整
                            if (chunkLength < 0 || i.toLong() + chunkLength + 4 > pendingBuffer.limit()) {
                                // not complete
                                pendingBuffer = pendingBuffer[offset, pendingBuffer.limit() - offset]
                                break@loop
                            }

                            if (chunkLength == 0) {
                                // end
                                status = HttpParserResult.end
                                callback(
                                    HttpParserResult.end,
                                    pendingBuffer[offset, 5],
                                    null, null
                                )
                                break@loop
                            } else {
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
                } else {
                    if (header.contentLength > 0) {
                        callback(HttpParserResult.body, parseGzip(pendingBuffer), null, null)
                        if (receivedLength >= header.contentLength) {
                            status = HttpParserResult.end
                            callback(HttpParserResult.end, EMPTY_BUFFER, null, null)
                        }
                        pendingBuffer = EMPTY_BUFFER
                    } else {
                        status = HttpParserResult.end
                        callback(HttpParserResult.end, EMPTY_BUFFER, null, null)
                        pendingBuffer = EMPTY_BUFFER
                    }
                }

            }
            else -> {

            }
        }


    }

    fun parseGzip(data: ByteBuffer): ByteBuffer {
        if (header!!.isGzip) {
            return try {
                ByteBuffer.wrap(GZIPInputStream(ByteArrayInputStream(data.array)).readBytes())
            } catch (e: Exception) {

                data
            }
        } else {
            return data
        }
    }

}
