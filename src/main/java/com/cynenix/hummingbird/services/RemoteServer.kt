package com.cynenix.hummingbird.services

import com.cynenix.hummingbird.common.Api
import com.cynenix.hummingbird.utils.HttpItem
import com.google.gson.Gson
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * While capturing, a websocket to the backend's Api.wsUrl that each captured exchange is sent to
 * as JSON.
 */
class RemoteServer {
    companion object {
        val share = RemoteServer()
    }

    private var webSocket: WebSocket? = null

    @Synchronized
    fun startCatching() {
        if (webSocket != null) {
            return
        }
        webSocket = Api.session.client.newWebSocket(Api.session.request(Api.wsUrl).build(), object : WebSocketListener() {
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                println("Remote server fail. $t")
                stopCatching()
            }
        })
    }

    @Synchronized
    fun stopCatching() {
        webSocket?.close(1000, null)
        webSocket = null
    }

    fun send(item: HttpItem) {
        webSocket?.send(Gson().toJson(item))
    }
}
