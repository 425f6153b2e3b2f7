package com.cynenix.hummingbird.handler

import java.nio.ByteBuffer

/**
 * Shared zero-capacity buffer. It holds nothing, so it can be shared by everyone.
 */
val EMPTY_BUFFER: ByteBuffer = ByteBuffer.allocate(0)
