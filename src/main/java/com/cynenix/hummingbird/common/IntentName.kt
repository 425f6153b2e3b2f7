package com.cynenix.hummingbird.common

class IntentName {
    companion object {
        /**
         * Broadcast action for newly captured HTTP data. Senders and receivers must use this exact
         * string.
         */
        const val CAST_HTTP_NEW_DATA = "com.cynenix.hummingbird.http.NEW_DATA"
    }
}
