package com.cynenix.hummingbird.views

import android.content.ClipboardManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.cynenix.hummingbird.Origin
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.ProxyConfig
import com.cynenix.hummingbird.idleUntil
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.services.ProxyServer
import com.cynenix.hummingbird.utils.HttpItem
import com.cynenix.hummingbird.utils.HttpTaskRequest
import com.cynenix.hummingbird.utils.HttpTaskUtil
import com.cynenix.hummingbird.utils.SocketSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.net.Socket

@OptIn(ExperimentalUnsignedTypes::class)
@RunWith(RobolectricTestRunner::class)
class PacketScreensTest {
    private fun TextView.string() = text.toString()

    @Test
    fun theListShowsEachExchangeAndItsDetailShowsBothSides() {
        // HttpTaskUtil.share outlives a single test, so the list starts empty.
        HttpTaskUtil.share.items.clear()
        val screen = Robolectric.buildActivity(PacketIndexActivity::class.java).setup().get()
        // the owner of the connection, as VpnThread records it
        shadowOf(App.instance.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.shop"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.shop"; name = "Shop"; uid = 10123 }
        })
        shadowOf(App.instance.packageManager).setPackagesForUid(10123, "com.example.shop")
        // The proxy is run on its own, without the VPN service.
        val proxy = ProxyServer(ProxyConfig.port).apply { start() }
        // The backlog accepts the connection but nothing ever reads or replies, so that exchange
        // keeps no response.
        val silent = ServerSocket(0)
        Origin { "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello".toByteArray() }.use { origin ->
            Socket("127.0.0.1", ProxyConfig.port).use {
                // The session is keyed by the client's local port with uid 10123, so this
                // connection is attributed to Shop. It must be registered before the request is
                // sent.
                SocketSession.share.tcpSessions[it.localPort.toUShort()] = SocketSession.TcpSession(80u, 0u).apply { uid = 10123 }
                it.getOutputStream().write("GET /page?q=1 HTTP/1.1\r\nHost: 127.0.0.1:${origin.port}\r\n\r\n".toByteArray())
                // 43 bytes is the whole reply (17 + 19 + 2 + 5).
                it.getInputStream().readNBytes(43)
            }
            // an origin that never answers
            Socket("127.0.0.1", ProxyConfig.port).use {
                it.getOutputStream().write("GET /wait HTTP/1.1\r\nHost: 127.0.0.1:${silent.localPort}\r\n\r\n".toByteArray())
                // The wait happens inside use so that the silent request is recorded while its
                // socket is still open.
                idleUntil { HttpTaskUtil.share.items.size == 2 && HttpTaskUtil.share.items.any { it.response?.body != null } }
            }
        }
        proxy.stop()
        silent.close()

        val list = screen.findViewById<ListView>(R.id.packet_lists)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.empty_requests_layout).visibility)
        assertEquals("2", screen.findViewById<TextView>(R.id.start_catching_number).string())
        shadowOf(list).populateItems()
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        val answered = rows.indexOfFirst { it.findViewById<TextView>(R.id.packet_app_name).string() == "Shop" }
        // There are exactly two rows, so the one not answered has index 1 - answered.
        val waiting = 1 - answered
        rows.forEach {
            assertEquals("127.0.0.1", it.findViewById<TextView>(R.id.packet_ip).string())
            assertEquals("HTTP", it.findViewById<TextView>(R.id.packet_type).string())
            // The time shows as yyyy-MM-dd HH:mm:ss.
            assertTrue(it.findViewById<TextView>(R.id.packet_time).string().matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
            assertTrue(it.findViewById<TextView>(R.id.packet_traffic).string().matches(Regex("\\d+b")))
        }
        // The silent connection has no session entry, so no app is named for it.
        assertEquals("未知", rows[waiting].findViewById<TextView>(R.id.packet_app_name).string())

        shadowOf(list).performItemClick(answered)
        val detail = Robolectric.buildActivity(PacketInfoActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // The origin's port does not appear in the shown URL.
        assertEquals("http://127.0.0.1/page?q=1", detail.findViewById<TextView>(R.id.request_info_url).string())
        assertTrue(detail.findViewById<TextView>(R.id.request_body).string().startsWith("GET /page?q=1 HTTP/1.1"))
        assertTrue(detail.findViewById<TextView>(R.id.response_body).string().endsWith("\r\n\r\nhello"))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.response_no_data).visibility)
        detail.onCopyBtnClicked(detail.findViewById(R.id.request_info_url))
        val clipboard = App.instance.getSystemService(ClipboardManager::class.java)
        assertEquals("http://127.0.0.1/page?q=1", clipboard.primaryClip!!.getItemAt(0).text)

        shadowOf(list).performItemClick(waiting)
        val empty = Robolectric.buildActivity(PacketInfoActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // With no response, the placeholder shows and the body view is hidden.
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.response_no_data).visibility)
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.response_no_data_text).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(R.id.response_body).visibility)
    }

    @Test
    fun eachRowNarrowsItsOwnHostWhenLaidOut() {
        val screen = Robolectric.buildActivity(PacketIndexActivity::class.java).setup().get()
        // Items are built by hand, so no proxy is needed.
        val items = listOf("a.example", "b.example").mapIndexed { i, host ->
            HttpItem(i, HttpTaskRequest().apply { distanceHost = host; protocol = "http" }, null)
        }
        val adapter = PacketListAdapter(screen, R.layout.packet_list_view, items)
        val (first, second) = (0..1).map { adapter.getView(it, null, screen.findViewById(R.id.packet_lists)) }
        // Only the first view is measured and laid out at 1000 px. The second keeps TextView's
        // default maxWidth of Int.MAX_VALUE.
        first.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0)
        first.layout(0, 0, 1000, first.measuredHeight)
        assertTrue(first.findViewById<TextView>(R.id.packet_ip).maxWidth < Int.MAX_VALUE)
        assertEquals(Int.MAX_VALUE, second.findViewById<TextView>(R.id.packet_ip).maxWidth)
    }

    @Test
    fun aDetailScreenRecreatedInANewProcessCloses() {
        // a new process has no item
        PacketInfoActivity::class.java.getDeclaredField("item").apply { isAccessible = true }.set(null, null)
        assertTrue(Robolectric.buildActivity(PacketInfoActivity::class.java).create().get().isFinishing)
    }
}
