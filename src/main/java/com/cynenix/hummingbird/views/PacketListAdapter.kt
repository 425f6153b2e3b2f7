/*
 * Renders HttpItem rows for a list: getView inflates a row or reuses one, then fills in the host,
 * the protocol, the time, the combined size, an unpack colour and the app name and icon. It also
 * registers itself as a one-shot layout listener on the size text. After that view is laid out,
 * onLayoutChange narrows the host text to fit. The lateinit fields are overwritten on every
 * getView call, so they always point at the row bound last, while the listener finds its views
 * again from the row.
 */
package com.cynenix.hummingbird.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.toDefaultDatetime
import com.cynenix.hummingbird.utils.HttpItem
import java.math.RoundingMode
import java.text.DecimalFormat

class PacketListAdapter(
        activity: Activity,
        val resourceId: Int,
        data: List<HttpItem>
) : ArrayAdapter<HttpItem>(activity, resourceId, data), View.OnLayoutChangeListener {

    /**
     * These hold the views of whichever row getView bound most recently.
     */
    private lateinit var ipText: TextView
    private lateinit var protocol: TextView
    private lateinit var requestTimeText: TextView
    private lateinit var sizeText: TextView
    private lateinit var appIcon: ImageView
    private lateinit var appName: TextView
    private lateinit var isUnpack: View


    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A reused convertView keeps the values of an earlier item, so every field below is set
        // again on each call.
        val view = convertView ?: LayoutInflater.from(context).inflate(resourceId, parent, false)
        val divider = view.findViewById<View>(R.id.packet_divider)
        ipText = view.findViewById(R.id.packet_ip)
        protocol = view.findViewById(R.id.packet_type)
        requestTimeText = view.findViewById(R.id.packet_time)
        sizeText = view.findViewById(R.id.packet_traffic)
        appIcon = view.findViewById(R.id.packet_app_icon)
        appName = view.findViewById(R.id.packet_app_name)
        isUnpack = view.findViewById(R.id.packet_is_unpack)

        // The listener finds the host text and app name in the row of the view it is called for.
        getItem(position)?.also { item ->
            sizeText.addOnLayoutChangeListener(this)
            ipText.text = item.request?.distanceHost ?: ""
            protocol.text = item.request?.protocol?.uppercase() ?: ""
            requestTimeText.text = item.request?.run {
                timestamp.toDefaultDatetime()
            } ?: ""
            // The request and response sizes are added together, and a missing side counts as 0.
            sizeText.text = getSizeText((item.request?.size ?: 0) + (item.response?.size ?: 0))

            // These defaults are reset so that a recycled row never shows the previous item's app.
            appName.text = "未知"
            appIcon.setImageResource(R.drawable.packet_unknown_icon)

            if (item.request?.isUnpack == true) {
                isUnpack.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#72B3B0"))
            }
            else {
                isUnpack.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#E8955E"))
            }

            // When getApplicationIcon throws NameNotFoundException, the app name is already set
            // and the default icon stays.
            item.request?.packageName?.let {
                appName.text = item.request?.appName ?: ""
                try {
                    val icon = context.packageManager.getApplicationIcon(it)
                    appIcon.setImageDrawable(icon)
                }
                catch (e: PackageManager.NameNotFoundException) { }
            }
        }


        val isLastRow = (position == count-1)
        // INVISIBLE hides the last divider but still keeps its space in the layout.
        divider.visibility = if (isLastRow) View.INVISIBLE else View.VISIBLE

        return view
    }


    /**
     * Bytes are scaled by 1024, e.g. 1536 gives "1.5kb", 1048575 gives "1023.99kb" and 3145728
     * gives "3mb". Integer.MAX_VALUE falls to the else branch as bytes, and negative sizes print
     * as bytes.
     */
    private fun getSizeText(size: Int): String {
        return when {
            size < 1024 -> {
                "${size}b"
            }
            size < (1024*1024) -> {
                "${keepTwoDigits(size / 1024.0)}kb"
            }
            size < Integer.MAX_VALUE -> {
                "${keepTwoDigits(size / (1024*1024).toDouble())}mb"
            }
            else -> "${size}b"
        }
    }

    private fun keepTwoDigits(number: Double): String {
        val df = DecimalFormat("0.##")
        // FLOOR truncates toward negative infinity and the pattern drops trailing zeros, so 1.999
        // gives "1.99" and 2.0 gives "2".
        df.roundingMode = RoundingMode.FLOOR
        return df.format(number)
    }

    // Narrow the host text to its measured width, capped by the app name width
    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // The row is assumed to be the view two parents above the size text, and v!! throws if v
        // is null.
        val row = v!!.parent.parent as View
        val ipText = row.findViewById<TextView>(R.id.packet_ip)
        val len = ipText.paint.measureText(ipText.text.toString())
        // For example, a measured text width of 300px and an app name width of 200px set the width
        // to 200px.
        ipText.width = minOf(len.toInt(), row.findViewById<TextView>(R.id.packet_app_name).width)
        v.removeOnLayoutChangeListener(this)
    }
}
