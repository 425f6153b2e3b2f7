package com.cynenix.hummingbird.views

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.IInterface
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.cynenix.hummingbird.Origin
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.Api
import com.cynenix.hummingbird.common.ProxyConfig
import com.cynenix.hummingbird.idleUntil
import com.cynenix.hummingbird.model.UserItem
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.services.AppVpnService
import com.cynenix.hummingbird.services.VpnStatus
import com.cynenix.hummingbird.stubs.BackendStub
import com.cynenix.hummingbird.utils.HttpTaskUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowVpnService
import java.lang.reflect.Proxy
import java.net.ConnectException
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    /**
     * Each test gets its own loopback stub with "1.0.0" as the latest version, and tearDown shuts
     * it down.
     */
    private val backend = BackendStub("1.0.0")
    private lateinit var activity: PacketIndexActivity

    @Before
    fun setUp() {
        Api.session.hostUrl = backend.url
        UserItem.share.loginSuccess("user-1")
        // HttpTaskUtil.share outlives a single test, so it is emptied so that the capture count
        // starts at 0.
        HttpTaskUtil.share.items.clear()
        shadowOf(App.instance.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.shop"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.shop"; name = "Shop" }
        })
        // VpnService.Builder checks each app with the system's package service, which this host lacks
        val packages = Class.forName("android.content.pm.IPackageManager") as Class<IInterface>
        // The proxy answers getApplicationInfo with an empty ApplicationInfo and every other call
        // with null.
        ShadowServiceManager.addBinderService("package", packages, Proxy.newProxyInstance(packages.classLoader, arrayOf(packages)) { _, method, _ ->
            if (method.name == "getApplicationInfo") ApplicationInfo() else null
        } as IInterface)
        AppSelectDialog.loadAppLists(App.instance)
        // The app list loads in the background. Without this wait, the "shop" search in the
        // chooser could find nothing.
        idleUntil { AppSelectDialog.allItems.any { it.packageName == "com.example.shop" } }
        activity = Robolectric.buildActivity(PacketIndexActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = backend.close()

    private fun start() = activity.findViewById<android.view.View>(R.id.start_btn).performClick()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun startService(): Intent {
        // This takes the intent off the shadow's queue, so each call sees the next started
        // service.
        val intent = shadowOf(App.instance).nextStartedService
        assertEquals(AppVpnService.ACTION_START, intent.action)
        return intent
    }

    @Test
    fun startChoosesAnAppRunsTheVpnUploadsCapturesThenPausesAndStops() {
        start()
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Accepting the VPN consent leads on to the app chooser dialog.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.app_search_edit_text).setText("shop")
        val apps = dialog.findViewById<ListView>(R.id.app_lists)
        assertEquals(1, apps.adapter.count)
        // The ListView has no child views to click until populateItems lays them out.
        shadowOf(apps).populateItems()
        shadowOf(apps).performItemClick(0)
        assertEquals("com.example.shop", App.instance.allowedApps.single().packageName)

        // The shadow only records the start intent, so the service is built and run by hand with
        // startId 1.
        val service = Robolectric.buildService(AppVpnService::class.java, startService()).create().startCommand(0, 1)
        assertEquals(VpnStatus.Start, AppVpnService.status)
        // Capturing is only under way once the screen says so and one websocket is open on the
        // stub.
        idleUntil { text(R.id.start_catching_text) == "抓取中..." && backend.openSockets == 1 }

        // a capture through the proxy on ProxyConfig.port is listed and sent to the backend
        Origin { "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nhi".toByteArray() }.use { origin ->
            Socket("127.0.0.1", ProxyConfig.port).use {
                it.getOutputStream().write("GET /a HTTP/1.1\r\nHost: 127.0.0.1:${origin.port}\r\n\r\n".toByteArray())
                // 40 bytes is the whole reply (17 + 19 + 2 + 2), so the exchange finishes before
                // the socket closes.
                it.getInputStream().readNBytes(40)
            }
        }
        idleUntil { backend.caught.size == 1 && text(R.id.start_catching_number) == "1" }
        assertTrue(backend.caught[0].contains("\"url\":\"/a\""))
        assertEquals("user-1", backend.socketTokens[0])
        assertEquals(android.view.View.VISIBLE, activity.findViewById<ListView>(R.id.packet_lists).visibility)

        // A second tap pauses capture and closes the websocket. A third tap opens a new one.
        start()
        assertEquals("已停止", text(R.id.start_catching_text))
        idleUntil { backend.openSockets == 0 }
        start()
        idleUntil { text(R.id.start_catching_text) == "抓取中..." && backend.openSockets == 1 }

        activity.onBackPressed()
        // Leaving asks for confirmation. Only the positive button sends the stop intent.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.positive_btn).performClick()
        val stop = shadowOf(activity).nextStartedService
        assertEquals(AppVpnService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertEquals(VpnStatus.Stop, AppVpnService.status)
        assertTrue(HttpTaskUtil.share.items.isEmpty() && HttpTaskUtil.share.count == 0)
        // After a stop nothing listens on the proxy port, so a connect is refused.
        assertTrue(runCatching { Socket("127.0.0.1", ProxyConfig.port) }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun aClosedDialogLeavesStartWorkingAndGlobalCapturesEveryApp() {
        // With a null prepare result no consent screen is started, and the chooser dialog shows at
        // once.
        ShadowVpnService.setPrepareResult(null)
        start()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.popup_window_close_btn).performClick()
        assertEquals(null, shadowOf(App.instance).peekNextStartedService())

        start()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.global_catch_btn).performClick()
        startService()
        // Global capture leaves allowedApps empty.
        assertTrue(App.instance.allowedApps.isEmpty())
    }
}
