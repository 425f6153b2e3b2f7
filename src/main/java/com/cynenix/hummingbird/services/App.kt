package com.cynenix.hummingbird.services

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.cynenix.hummingbird.common.AppItem
import com.cynenix.hummingbird.views.AppSelectDialog

class App : Application() {
    companion object {
        /**
         * The application of this process, set when it starts.
         */
        lateinit var instance: App
            private set
    }

    val defaultPreference: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    val localBroadcastManager: LocalBroadcastManager by lazy {
        LocalBroadcastManager.getInstance(this)
    }

    val version: String
        get() = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    /**
     * The apps to capture; empty captures every app but this one.
     */
    var allowedApps: Array<AppItem> = emptyArray()

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppSelectDialog.loadAppLists(this)
    }
}
