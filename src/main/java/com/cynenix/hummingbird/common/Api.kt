package com.cynenix.hummingbird.common

import com.cynenix.hummingbird.utils.Session

/**
 * Endpoint paths are relative and are resolved against the session's host URL.
 */
class Api {
    companion object {
        const val defaultHost = "https://backend.example"
        const val versionCheck = "/api/main/get/apk/update"
        const val exchangeToken = "/api/user/token/offer"
        const val wsUrl = "/ws/caught"

        /**
         * A single shared session for the whole process, created pointing at the default host.
         */
        val session = Session().apply {
            hostUrl = defaultHost
        }
    }
}
