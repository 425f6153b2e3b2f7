/*
 * Gson helpers that parse a JSON string, or an OkHttp response body, into the class of a sample
 * instance.
 */
package com.cynenix.hummingbird.utils

import com.google.gson.Gson

import okhttp3.Response

inline fun <reified T: Any> String.json(type: T): T {
    return Gson().fromJson<T>(this, type::class.java)
}

inline fun <reified T:Any> Response.json(type: T): T? {
    // Any exception while reading or parsing the body, and a missing body, yields null.
    try {
        return this.body()?.string()?.json(type)
    } catch (e: Exception) { }
    return null
}
