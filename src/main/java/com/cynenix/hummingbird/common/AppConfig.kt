package com.cynenix.hummingbird.common

import android.text.format.DateFormat
import java.util.Date

class AppConfig {

    companion object {
        /**
         * 1 MiB, which is 1024 * 1024 = 1,048,576 bytes.
         */
        const val maxTrafficSize = 1024 * 1024
        const val protocolUrl = "https://www.vendor.example/files/agreement.html"

        const val caCertName = "Hummingbird CA Certificate"
        const val caCertOrganization = "Hummingbird Ltd"
        const val caCertUnitName = "com.hummingbird"

        /**
         * The current date is part of the name, so certificates created on different days get
         * different common names.
         */
        fun getCaCertCommonName(): String {
            return "Hummingbird CA (${DateFormat.format("dd MM yyyy", Date())})"
        }
    }
}
