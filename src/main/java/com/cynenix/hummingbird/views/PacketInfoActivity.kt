/*
 * Shows one captured HTTP exchange, read from the static item that the caller sets before
 * launching this screen. onCreate checks that item is set, binds every view and then calls
 * initData, which fills the request section and either the response section or a placeholder. The
 * views must be bound before initData, because it writes to all of them. The copy button handler
 * copies whatever text the URL view currently shows to the system clipboard.
 */
package com.cynenix.hummingbird.views

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.toDefaultDatetime
import com.cynenix.hummingbird.utils.HttpItem
import java.nio.charset.Charset

class PacketInfoActivity : BaseActivity() {

    /**
     * item is lateinit and assigned before this activity starts; when the process was killed and
     * the screen is recreated it is unset, and the screen closes.
     */
    companion object {
        lateinit var item: HttpItem
        val hasItem get() = ::item.isInitialized
    }

    private lateinit var requestTimeText: TextView
    private lateinit var requestBodyText: TextView
    private lateinit var responseTimeText: TextView
    private lateinit var responseBodyText: TextView
    private lateinit var responseNoDataImage: ImageView
    private lateinit var responseNoDataText: TextView
    private lateinit var requestInfoIp: TextView
    private lateinit var requestInfoPort: TextView
    private lateinit var requestInfoUrl: TextView
    private lateinit var responseInContainer: ConstraintLayout
    private lateinit var responseInfoIp: TextView
    private lateinit var responseInfoPort: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen returns before setContentView, so when item is unset no view is bound and
        // initData never runs.
        if (!hasItem) {
            finish()
            return
        }
        setContentView(R.layout.activity_packet_info)
        // The title falls back to the fixed string whenever the request or its appName is null.
        setUpToolbar(item.request?.appName ?: "详情", true)

        requestTimeText = findViewById(R.id.request_time)
        requestBodyText = findViewById(R.id.request_body)
        responseTimeText = findViewById(R.id.response_time)
        responseBodyText = findViewById(R.id.response_body)
        responseNoDataImage = findViewById(R.id.response_no_data)
        responseNoDataText = findViewById(R.id.response_no_data_text)
        requestInfoIp = findViewById(R.id.request_info_id)
        requestInfoPort = findViewById(R.id.request_info_port)
        requestInfoUrl = findViewById(R.id.request_info_url)
        responseInContainer = findViewById(R.id.response_info_container)
        responseInfoIp = findViewById(R.id.response_info_ip)
        responseInfoPort = findViewById(R.id.response_info_port)

        initData()
    }

    private fun initData() {
        // When the request is null its views keep their layout defaults, and the URL view that the
        // copy button reads stays at that default too.
        item.request?.also { request ->
            requestInfoIp.text = request.sourceIp
            requestInfoPort.text = request.sourcePort.toString()
            requestInfoUrl.text = request.protocol + "://" + request.distanceHost + request.url
            requestTimeText.text = request.timestamp.toDefaultDatetime()
            // Header bytes are decoded with the platform default charset and the UTF-8 body is
            // appended directly after them, with no separator added.
            var str = String(request.headerRaw)
            if (request.body != null) {
                str += String(request.body!!, Charset.forName("UTF-8"))
            }
            requestBodyText.text = str
        }
        item.response?.also { response ->
            responseInfoIp.text = response.distanceIp
            responseInfoPort.text = response.distancePort.toString()
            responseTimeText.text = response.timestamp.toDefaultDatetime()
            var str = ""
            // headerRaw is read only after isHeaderInit returns true and the headers are
            // non-empty, so the text may hold only the body or stay empty.
            if (response.isHeaderInit() && response.headerRaw.isNotEmpty()) {
                str += String(response.headerRaw)
            }
            if (response.body != null) {
                str += String(response.body!!, Charset.forName("UTF-8"))
            }
            responseBodyText.text = str

            // Each branch sets all of these views, so the section shows either the content or the
            // no-data placeholder, never both.
            responseBodyText.visibility = View.VISIBLE
            responseNoDataImage.visibility = View.GONE
            responseNoDataText.visibility = View.GONE

            responseInContainer.visibility = View.VISIBLE
        } ?:run {
            responseBodyText.visibility = View.GONE
            responseNoDataImage.visibility = View.VISIBLE
            responseNoDataText.visibility = View.VISIBLE

            responseInContainer.visibility = View.GONE
        }
    }

    fun onCopyBtnClicked(view: View) {
        // If the clipboard service cannot be cast to ClipboardManager, the method returns with no
        // toast.
        val cm = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        cm.setPrimaryClip(ClipData.newPlainText("Copied", requestInfoUrl.text))
        Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show()
    }
}
