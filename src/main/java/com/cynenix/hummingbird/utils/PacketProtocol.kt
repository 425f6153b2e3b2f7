/*
 * Maps the IPv4 protocol byte to TCP (6) or UDP (17), and OTHER stands for every other value.
 */
package com.cynenix.hummingbird.utils

enum class PacketProtocol(val value: Byte) {
    TCP(0x06),
    UDP(0x11),
    OTHER(0)
}
