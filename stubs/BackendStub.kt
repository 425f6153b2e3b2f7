/*
 * Stand-in for the Hummingbird backend (Api.defaultHost), which can't be had here: a loopback
 * server on OkHttp's MockWebServer. It issues pending login tokens (standing for the web page that
 * shows the login QR code), exchanges each once at /api/user/token/offer for a new user token,
 * answers /api/main/get/apk/update by comparing the posted version with the latest it holds, and
 * records the messages that arrive on the /ws/caught websocket.
 */
package com.cynenix.hummingbird.stubs

import com.cynenix.hummingbird.common.Api
import com.google.gson.Gson
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BackendStub(var latestVersion: String) : Closeable {
    private val server = MockWebServer()
    private val gson = Gson()
    private val pendingTokens = ConcurrentHashMap.newKeySet<String>()

    /** The messages received on Api.wsUrl, and the user token each socket came with. */
    val caught = CopyOnWriteArrayList<String>()
    val socketTokens = CopyOnWriteArrayList<String?>()
    var openSockets = 0
        private set

    val url: String get() = server.url("").toString().trimEnd('/')

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                Api.exchangeToken -> exchange(body(request)["token"])
                Api.versionCheck -> version(body(request)["version"] ?: "")
                Api.wsUrl -> socket(request.getHeader("token"))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start()
    }

    /** A login token as the QR code page would show it. */
    fun issueLoginToken(): String = UUID.randomUUID().toString().also { pendingTokens.add(it) }

    private fun body(request: RecordedRequest): Map<String, String> =
        gson.fromJson<Map<String, String>>(request.body.readUtf8(), Map::class.java) ?: emptyMap()

    private fun exchange(token: String?): MockResponse =
        if (token != null && pendingTokens.remove(token)) {
            json(mapOf("code" to 200, "data" to mapOf("token" to "user-" + UUID.randomUUID())))
        } else {
            json(mapOf("code" to 401, "msg" to "二维码已失效，请刷新后重试"))
        }

    private fun version(current: String): MockResponse {
        val isNew = compareVersions(latestVersion, current) > 0
        return json(mapOf("code" to 200, "data" to mapOf(
            "is_new" to isNew,
            "latest_version" to latestVersion,
            "desc" to "Hummingbird $latestVersion",
            "link" to "$url/download/Hummingbird-$latestVersion.apk"
        )))
    }

    private fun compareVersions(a: String, b: String): Int {
        val left = a.split(".").map { it.toIntOrNull() ?: 0 }
        val right = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 } - right.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    private fun socket(token: String?) = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            socketTokens.add(token)
            openSockets++
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            caught.add(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            openSockets--
            webSocket.close(code, null)
        }
    })

    private fun json(value: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(value))

    override fun close() = server.shutdown()
}
