/*
 * Selects whether HttpParser builds request or response headers.
 */
package com.cynenix.hummingbird.handler

enum class HttpType {
    Request, Response
}
