package com.cynenix.hummingbird.services

enum class VpnStatus {
    Start,
    Stop
}
