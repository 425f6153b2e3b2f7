package com.cynenix.hummingbird.common

class ProxyConfig {
    companion object {
        /**
         * Address and port used for the local proxy endpoint.
         */
        const val host = "10.1.10.2"
        const val port = 5130
    }
}
