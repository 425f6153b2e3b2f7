/*
 * Process-wide list of captured HttpItem entries, newest first. All changes run on the Android
 * main thread, and each push sends a local broadcast.
 */
package com.cynenix.hummingbird.utils

import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.cynenix.hummingbird.common.IntentName
import com.cynenix.hummingbird.services.App

class HttpTaskUtil {
    companion object {
        const val MAX_CAPACITY = 200
        val share = HttpTaskUtil()
    }

    var items = ArrayList<HttpItem>(MAX_CAPACITY)
    /**
     * Every read returns the current value and then increments it, giving 0, 1, 2 and so on.
     */
    var incId = 0
        get() = field++

    var count = 0

    fun push(item: HttpItem) {
        Handler(Looper.getMainLooper()).post {
            // The trim happens before the insert. At 201 items, one is dropped from the end and
            // one is added.
            if (items.size > MAX_CAPACITY) {
                items.removeLast()
            }

            // An item whose taskId is already listed is not added, but the broadcast below is
            // still sent.
            items.firstOrNull { it.taskId == item.taskId } ?: run {
                items.add(0, item)
                count++
            }

            App.instance.localBroadcastManager.sendBroadcast(Intent(IntentName.CAST_HTTP_NEW_DATA))
        }
    }
}
