package com.cynenix.hummingbird.common

import android.os.Build
import android.provider.Settings
import com.cynenix.hummingbird.services.App

class DeviceInfo {
    companion object {
        val share = DeviceInfo()
    }

    fun name(): String {
        return "${Build.BRAND} ${Build.MODEL}"
    }

    /**
     * The !! throws if the system returns no ANDROID_ID, instead of passing null on.
     */
    fun id(): String {
        return Settings.Secure.getString(
            App.instance.contentResolver,
            Settings.Secure.ANDROID_ID
        )!!
    }
}
