/*
 * Phases of HttpParser, also passed to its callback as the event kind.
 */
package com.cynenix.hummingbird.handler

enum class HttpParserResult {
    pending, head, body, end
}
