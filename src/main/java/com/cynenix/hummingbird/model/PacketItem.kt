/*
 * Declares PacketItem, an empty class with no members or behavior.
 */
package com.cynenix.hummingbird.model

class PacketItem
