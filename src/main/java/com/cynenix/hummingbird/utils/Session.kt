package com.cynenix.hummingbird.utils

import android.os.Handler
import android.os.Looper
import com.cynenix.hummingbird.model.UserItem
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException

/**
 * The backend's HTTP session: paths are resolved against hostUrl, and the stored user token goes
 * with each request.
 */
class Session {
    var hostUrl = ""
    val client = OkHttpClient()

    fun request(path: String): Request.Builder {
        val builder = Request.Builder().url(hostUrl + path)
        UserItem.share.token?.takeIf { it.isNotEmpty() }?.let { builder.header("token", it) }
        return builder
    }

    /**
     * Sends params as a JSON body to hostUrl + path.
     */
    fun post(path: String, params: Map<String, Any>): SessionCall {
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(params))
        return SessionCall(client.newCall(request(path).post(body).build()))
    }
}

/**
 * A call whose callbacks run on the main thread, with the response body already read.
 */
class SessionCall(private val call: Call) {
    private var responseCallback: ((Call, Response) -> Unit)? = null
    private var failureCallback: ((Call, Throwable) -> Unit)? = null
    private val handler = Handler(Looper.getMainLooper())

    fun onResponse(callback: (Call, Response) -> Unit): SessionCall {
        responseCallback = callback
        return this
    }

    fun onFailure(callback: (Call, Throwable) -> Unit): SessionCall {
        failureCallback = callback
        return this
    }

    fun executeAsync() {
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.post { failureCallback?.invoke(call, e) }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    response.body()?.use { ResponseBody.create(it.contentType(), it.bytes()) }
                } catch (e: IOException) {
                    return onFailure(call, e)
                }
                val buffered = response.newBuilder().body(body).build()
                handler.post { responseCallback?.invoke(call, buffered) }
            }
        })
    }
}
