/*
 * Binds a list of AppItem entries to rows inflated from the given layout resource, showing each
 * app's name and installed icon. getView reuses a recycled row when one is offered, looks up the
 * icon through PackageManager by package name, and hides the divider under the last row.
 */
package com.cynenix.hummingbird.views

import android.app.Activity
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.AppItem

class AppListAdapter(activity: Activity, val resourceId: Int, data: List<AppItem>) :
    ArrayAdapter<AppItem> (activity, resourceId, data) {
    /**
     * Reassigned on every getView call and used only inside it, so they refer to the row currently
     * being bound.
     */
    private lateinit var appName: TextView
    private lateinit var appIcon: ImageView
    override fun getView(
        position: Int,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val view: View = if (convertView == null) {
            LayoutInflater.from(context).inflate(resourceId, parent, false)

        } else convertView
        val divider: View = view.findViewById(R.id.packet_divider)
        appIcon = view.findViewById(R.id.packet_app_icon)
        appName = view.findViewById(R.id.packet_app_name)
        val app: AppItem? = getItem(position)
        // For a null item, a recycled row keeps its previous name and icon.
        if (app != null) {
            appName.text = app.name
            try {
                // Throws NameNotFoundException when the package is not installed, and the bundled
                // unknown icon is shown instead.
                val icon = context.packageManager.getApplicationIcon(app.packageName)
                appIcon.setImageDrawable(icon)
            } catch (e: PackageManager.NameNotFoundException) {
                appIcon.setImageResource(R.drawable.packet_unknown_icon)
            }
        }
        // With count 5, position 4 hides its divider and positions 0 to 3 show it; visibility is
        // set on every call because recycled rows keep their previous state.
        divider.visibility = if (position == (count - 1)) View.INVISIBLE else View.VISIBLE
        return view
    }
}
