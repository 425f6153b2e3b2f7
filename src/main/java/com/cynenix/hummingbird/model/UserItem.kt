/*
 * Keeps the login token in memory and in the app's default preferences: loginSuccess stores it,
 * logout clears it, and isLogin reloads it from preferences.
 */
package com.cynenix.hummingbird.model

import com.cynenix.hummingbird.common.PreferenceKey
import com.cynenix.hummingbird.services.App

class UserItem {

    companion object {
        val share = UserItem()
    }

    var token: String? = null

    fun isLogin(): Boolean {
        val token = App.instance.defaultPreference.getString(PreferenceKey.USER_TOKEN.value, "")
        // A missing or empty stored token returns false and leaves the cached token field as it
        // was.
        if (token != null && token.isNotEmpty()) {
            this.token = token
            return true
        }
        return false
    }

    fun loginSuccess(token: String) {
        this.token = token
        val editor = App.instance.defaultPreference.edit()
        editor.putString(PreferenceKey.USER_TOKEN.value, token).commit()
        editor.apply()
    }

    fun logout() {
        token = ""

        val editor = App.instance.defaultPreference.edit()
        editor.remove(PreferenceKey.USER_TOKEN.value)
        editor.apply()
    }
}
