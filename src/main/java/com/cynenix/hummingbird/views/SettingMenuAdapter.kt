package com.cynenix.hummingbird.views

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.cynenix.hummingbird.R

/**
 * The settings menu; the update row (the second) tells when a new version was found.
 */
class SettingMenuAdapter(activity: Activity, val resourceId: Int, data: Array<String>) :
    ArrayAdapter<String>(activity, resourceId, data) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View = convertView ?: LayoutInflater.from(context).inflate(resourceId, parent, false)
        view.findViewById<TextView>(R.id.setting_menu_title).text = getItem(position)
        view.findViewById<View>(R.id.setting_menu_new).visibility =
            if (position == 1 && AppSettingActivity.hasNewVersion) View.VISIBLE else View.GONE
        return view
    }
}
