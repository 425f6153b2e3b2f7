/*
 * Shows a dialog that lists user-installed apps, filters them by search text, and starts the VPN
 * service once the user picks one app or picks global capture. The app list comes from the shared
 * allItems list, which loadAppLists fills on a background thread. The filter copies matches into
 * appItems, the list the adapter displays. Each start path closes the dialog, then sets
 * App.instance.allowedApps, then sends the start intent, so the service starts only after the
 * selection is stored.
 */
package com.cynenix.hummingbird.views

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.AppItem
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.services.AppVpnService

@SuppressLint("QueryPermissionsNeeded")
class AppSelectDialog (private val context: Activity) : Dialog(context) {

    private lateinit var listView: ListView
    private lateinit var listViewAdapter: AppListAdapter

    /**
     * The adapter holds this same list object, so it is only cleared and refilled in place and
     * never reassigned, followed by notifyDataSetChanged.
     */
    private val appItems: ArrayList<AppItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.app_select_popup)

        // With a transparent window background, only the layout's own background is drawn.
        window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // initViews must run first, because initListView sets the adapter on the listView that
        // initViews looks up.
        initViews()
        initListView()
    }

    @SuppressLint("MissingInflatedId")
    fun initViews () {
        listView = findViewById(R.id.app_lists)

        val closeBtn = findViewById<AppCompatButton>(R.id.popup_window_close_btn)
        closeBtn.setOnClickListener {
            closePopupWindow()
        }

        val searchEditText = findViewById<TextView>(R.id.app_search_edit_text)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit rebuilds the filtered list from allItems, then tells the adapter to
            // redraw.
            override fun afterTextChanged(query: Editable?) {
                freshAppItems(query.toString())
                listViewAdapter.notifyDataSetChanged()
            }
        })

        val globalCatchBtn = findViewById<AppCompatButton>(R.id.global_catch_btn)
        globalCatchBtn.setOnClickListener {
            // Disabling the button makes a second tap do nothing, so the service is not started
            // twice.
            it.isEnabled = false
            closePopupWindow()
            // allowedApps is cleared, unlike the one-item array set when a list row is tapped.
            App.instance.allowedApps = emptyArray()
            startVpn()
        }

    }

    /**
     * Matching is a case-sensitive substring test on the label or the package name, and an empty
     * keyword keeps every item; for example, "maps" matches a package "com.example.maps" but not a
     * label "Maps".
     */
    private fun freshAppItems (keyword: String) {
        appItems.clear()
        allItems.forEach {
            if (keyword.isEmpty() || it.name.contains(keyword) || it.packageName.contains(keyword)) {
                appItems.add(it)
            }
        }
    }

    private fun initListView () {
        freshAppItems("")
        listViewAdapter = AppListAdapter(context, R.layout.app_list_view, appItems)
        listView.adapter = listViewAdapter
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick (adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
                // The item is read from the adapter, so the position refers to the filtered list,
                // not allItems.
                val item = adapterView.getItemAtPosition(position) as AppItem
                closePopupWindow()
                App.instance.allowedApps = arrayOf(item)
                startVpn()
            }
        }
    }

    private fun closePopupWindow () {
        dismiss()
        // Only the filtered list is cleared; allItems stays, so the next dialog rebuilds from it.
        appItems.clear()
    }

    private fun startVpn () {
        // Setting the package limits the intent to this app's own service; ContextCompat picks
        // startForegroundService or startService depending on the Android version.
        val intent = Intent(AppVpnService.ACTION_START)
        intent.setPackage(context.application.packageName)
        ContextCompat.startForegroundService(context.applicationContext, intent)
    }

    companion object {

        var allItems: ArrayList<AppItem> = ArrayList()

        /**
         * The scan runs off the caller's thread, and allItems only holds apps once the thread has
         * finished.
         */
        fun loadAppLists (context: App) {
            Thread {
                val pm: PackageManager = context.packageManager
                val installedApplications: List<ApplicationInfo> = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                val items = ArrayList<AppItem>()
                for (app in installedApplications) {
                    // Only user-installed apps are listed
                    if (app.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                        val item = AppItem(app.loadLabel(pm).toString(), app.packageName)
                        items.add(item)
                    }
                }
                // A new list is built and then assigned in one step, so readers see either the old
                // list or the complete new one.
                allItems = items
            }.start()
        }
    }
}
