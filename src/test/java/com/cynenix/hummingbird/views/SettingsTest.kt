package com.cynenix.hummingbird.views

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Intent
import android.security.KeyChain
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.Api
import com.cynenix.hummingbird.common.AppConfig
import com.cynenix.hummingbird.idleUntil
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.stubs.BackendStub
import com.cynenix.hummingbird.utils.CertificateUtil
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val backend = BackendStub("1.0.0")
    private lateinit var activity: AppSettingActivity

    @Before
    fun setUp() {
        Api.session.hostUrl = backend.url
        // hasNewVersion is static, so a result from an earlier test would otherwise show the
        // badge.
        AppSettingActivity.hasNewVersion = false
        activity = Robolectric.buildActivity(AppSettingActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = backend.close()

    private fun menu() = activity.findViewById<ListView>(R.id.app_setting_menu_lists)

    /** Taps 版本更新 and waits for the check's result. */
    private fun check(result: String): AppCheckAlertActivity {
        // Row 1 is the version check and row 0 is the instructions.
        shadowOf(menu()).performItemClick(1)
        val dialog = ShadowDialog.getLatestDialog() as AppCheckAlertActivity
        // This text is set at once, before the backend replies.
        assertEquals("正在检测新版本...", dialog.descTextView.text)
        idleUntil { dialog.descTextView.text == result }
        return dialog
    }

    @Test
    fun showsTheVersionAndOpensTheInstructionsWhoseButtonInstallsTheCa() {
        assertEquals("V1.0.0", activity.findViewById<TextView>(R.id.app_setting_version).text)
        shadowOf(menu()).performItemClick(0)
        assertEquals(InstructionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val instruction = Robolectric.buildActivity(InstructionActivity::class.java).setup().get()
        instruction.findViewById<Button>(R.id.instruction_install_cert_btn).performClick()
        val install = shadowOf(instruction).nextStartedActivity
        // The install intent carries the CA's name and its encoded certificate bytes.
        assertEquals(KeyChain.createInstallIntent().action, install.action)
        assertEquals(AppConfig.caCertName, install.getStringExtra(KeyChain.EXTRA_NAME))
        assertArrayEquals(CertificateUtil.share.caCertificate.encoded, install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE))

        activity.onProtocolClicked(menu())
        assertEquals(AppConfig.protocolUrl, shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aNewerVersionIsNotifiedOfferedAndDownloaded() {
        // 1.2.0 against the app's 1.0.0 makes the stub answer is_new true.
        backend.latestVersion = "1.2.0"
        val dialog = check("发现最新版本V1.2.0，是否更新？")
        assertEquals(View.VISIBLE, dialog.positiveBtn.visibility)
        assertEquals(View.VISIBLE, menu().getChildAt(1).findViewById<View>(R.id.setting_menu_new).visibility)
        val notifications = shadowOf(App.instance.getSystemService(NotificationManager::class.java)).allNotifications
        // A found update posts exactly one notification.
        assertEquals(1, notifications.size)

        dialog.positiveBtn.performClick()
        assertEquals("新版本将在下载完成后开始安装", ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(App.instance.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // Ids 0 to 2 are tried because the test does not fix which id the request gets.
        assertEquals("${backend.url}/download/Hummingbird-1.2.0.apk", shadowOf((0L..2L).firstNotNullOf { downloads.getRequest(it) }).uri.toString())
    }

    @Test
    fun theLatestVersionAndAnUnreachableBackendBothEndUpToDate() {
        check("当前已是最新版本").dismiss()
        // Once the backend is closed, the check fails and still ends on the up-to-date text.
        backend.close()
        check("当前已是最新版本")
        // The update button is hidden but keeps its space.
        assertEquals(View.INVISIBLE, (ShadowDialog.getLatestDialog() as AppCheckAlertActivity).positiveBtn.visibility)
    }
}
