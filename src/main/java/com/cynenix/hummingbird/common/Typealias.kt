package com.cynenix.hummingbird.common

import com.cynenix.hummingbird.handler.HttpHeader
import com.cynenix.hummingbird.handler.HttpParserResult
import java.nio.ByteBuffer

/**
 * Called once per parse event: head, body or end. decodeData holds the decoded body when there is
 * one, and otherwise null.
 */
typealias PacketReader = (result: HttpParserResult, data: ByteBuffer, header: HttpHeader?, decodeData: ByteBuffer?) -> Unit
