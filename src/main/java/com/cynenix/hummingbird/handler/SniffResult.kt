/*
 * Result of a sniffer check: matched, needs more bytes, or not matched.
 */
package com.cynenix.hummingbird.handler

enum class SniffResult {
    match,pending,missMatch
}
