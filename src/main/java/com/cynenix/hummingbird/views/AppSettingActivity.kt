/*
 * Shows the settings screen with the app version and a two-item menu: the first item opens the
 * instructions and the second runs an update check. checkVersion posts the current version to the
 * version API and records the result in the shared companion fields hasNewVersion and versionInfo.
 * For a new version, it also posts a notification before calling back. The update popup is shown
 * in a checking state, then switched to the result when the callback arrives. Its positive button
 * downloads the APK only if the stored result says a newer version exists.
 */
package com.cynenix.hummingbird.views

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.Api
import com.cynenix.hummingbird.common.AppConfig
import com.cynenix.hummingbird.model.VersionItem
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.services.AppUpdateService
import com.cynenix.hummingbird.utils.json

class AppSettingActivity : BaseActivity() {

    private lateinit var listView: ListView
    private lateinit var listViewAdapter: SettingMenuAdapter
    private lateinit var versionTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_setting)
        setUpToolbar("设置", true)

        listView = findViewById(R.id.app_setting_menu_lists)
        versionTextView = findViewById(R.id.app_setting_version)
        // For example, version "1.4.2" is shown as "V1.4.2".
        versionTextView.text = "V" + App.instance.version
        initListView()
    }

    private fun initListView () {
        val menuTitles = arrayOf("使用说明", "版本更新")
        listViewAdapter = SettingMenuAdapter(this, R.layout.app_setting_list_view, menuTitles)
        listView.adapter = listViewAdapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                adapterView: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                // Positions follow the menuTitles order, and any position other than 0 runs the
                // update check.
                if (position == 0) {
                    val intent = Intent(this@AppSettingActivity, InstructionActivity::class.java)
                    startActivity(intent)
                } else {
                    checkUpdate()
                }
            }
        }
    }

    fun onProtocolClicked(view: View) {
        // Opens protocolUrl with whatever app handles ACTION_VIEW for that URI.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.protocolUrl)))
    }

    private fun checkUpdate () {
        val checkUpdatePopup = AppCheckAlertActivity(this)

        // The companion fields are read when the button is tapped, not when the popup is built.
        // The toast and dismiss run whether or not a download was started.
        checkUpdatePopup.positiveCallback = {
            if (hasNewVersion && versionInfo != null) {
                val appUpdateService = AppUpdateService(App.instance)
                // The file name includes the version, so version "2.0.1" gives "Hummingbird
                // 2.0.1.apk".
                appUpdateService.download(versionInfo!!.downloadUrl, "Hummingbird ${versionInfo!!.version}.apk")
            }
            Toast.makeText(this, "新版本将在下载完成后开始安装", Toast.LENGTH_SHORT).show()
            it.dismiss()
        }

        // The popup is shown first and put into its checking state, and the result replaces that
        // state later from the callback.
        checkUpdatePopup.show()
        checkUpdatePopup.showStartChecking()

        checkVersion { hasNewVersion, info ->
            listViewAdapter.notifyDataSetChanged()
            if (hasNewVersion) {
                // A true flag always comes with a non-null info from checkVersion, so the !! holds
                // here.
                checkUpdatePopup.showCheckResult(info!!.version)
            } else {
                checkUpdatePopup.showCheckResult(null)
            }
        }
    }

    companion object {

        /**
         * These are process-wide and hold the outcome of the most recent check, shared by every
         * caller.
         */
        var hasNewVersion: Boolean = false
        var versionInfo: VersionItem? = null

        /**
         * The callback receives (true, info) only when the response code is 200 and data.is_new is
         * true; every other path reports (false, null).
         */
        fun checkVersion(callback: (hasNewVersion: Boolean, versionInfo: VersionItem?) -> Unit) {
            val params: HashMap<String, Any> = HashMap()
            params["version"] = App.instance.version

            Api.session
                .post(Api.versionCheck, params)
                .onResponse { _, response ->
                    val json = response.json(HashMap<String, Any>())
                    // The code is read as a Double and then truncated, so 200.0 matches 200.
                    if (json != null && (json["code"] as? Double)?.toInt() == 200) {
                        val item = json["data"] as? Map<String, Any?>
                        // is_new must be an actual Boolean true, and missing string fields default
                        // to "".
                        if (item != null && item["is_new"] as? Boolean == true) {
                            val info = VersionItem()
                            info.version = item["latest_version"] as? String ?: ""
                            info.desc = item["desc"] as? String ?: ""
                            info.downloadUrl = item["link"] as? String ?: ""
                            hasNewVersion = true
                            versionInfo = info
                            val appUpdateService = AppUpdateService(App.instance)
                            // The notification is raised before the callback runs.
                            appUpdateService.newVersionNotification(info)

                            callback(hasNewVersion, info)
                            // Returning here skips the fallthrough below that reports no new
                            // version.
                            return@onResponse
                        }
                    }

                    // This runs for a non-200 code, missing data, or is_new not being true.
                    hasNewVersion = false
                    callback(hasNewVersion, null)
                }
                .onFailure { _, e ->
                    hasNewVersion = false
                    // A failed request also reports no new version, while versionInfo keeps any
                    // earlier value.
                    callback(hasNewVersion, null)
                }
                .executeAsync()
        }
    }
}
