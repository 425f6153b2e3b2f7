/*
 * Keeps handler contexts in a doubly linked list with head and tail; handlers are added at either
 * end and removed by class name.
 */
package com.cynenix.hummingbird.nio

import java.nio.channels.SocketChannel

class ChannelPipeline(val channel: SocketChannel) {

    enum class Position {
        first,
        last
    }

    var head: ChannelHandlerContext? = null
    var tail: ChannelHandlerContext? = null

    fun addHandler(handler: ChannelHandler, position: Position = Position.last) : ChannelHandlerContext {
        val context = ChannelHandlerContext(handler, this)

        when (position) {
            Position.first -> {
                // front insert to context list
                head?.prev = context
                context.next = head
                head = context
            }
            Position.last -> {
                // append insert to context list
                tail?.next = context
                context.prev = tail
                tail = context
            }
        }

        // On the first insert only one end was set: adding last to an empty list sets tail, and
        // this line makes head point to the same context.
        head = head ?: tail
        tail = tail ?: head

        return context
    }

    fun removeHandler(handler: String) : ChannelHandlerContext {

        var context = head
        while (context != null) {
            // Compares fully qualified class names and stops at the first match from the head, so
            // only one handler is removed per call.
            if (context.handler::class.java.name == handler) {
                if (context == head) {
                    head = context.next
                }
                if (context == tail) {
                    tail = context.prev
                }

                context.prev?.next = context.next
                context.next?.prev = context.prev

                context.next = null
                // Returns the removed context's predecessor, or the new head when the removed
                // context was first.
                return context.prev ?: head!!
            }

            context = context.next
        }

        throw Exception("Handler not exists")
    }
}
