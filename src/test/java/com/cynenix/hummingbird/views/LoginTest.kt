package com.cynenix.hummingbird.views

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.Api
import com.cynenix.hummingbird.common.PreferenceKey
import com.cynenix.hummingbird.idleUntil
import com.cynenix.hummingbird.model.UserItem
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.stubs.BackendStub
import com.google.zxing.client.android.Intents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val backend = BackendStub("1.0.0")

    @Before
    fun setUp() {
        Api.session.hostUrl = backend.url
    }

    @After
    fun tearDown() = backend.close()

    /**
     * A null intent builds the activity with its default launch intent.
     */
    private fun login(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun storedToken() = App.instance.defaultPreference.getString(PreferenceKey.USER_TOKEN.value, null)

    /**
     * nextStartedActivity takes the intent off the queue and gives null when nothing was started.
     */
    private fun opened(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    private fun scan(activity: LoginActivity, text: String) {
        // The agreement box must be ticked first, or the login button only shows a toast.
        activity.findViewById<CheckBox>(R.id.protocol_checkbox).performClick()
        activity.findViewById<View>(R.id.login_btn).performClick()
        val scanner = shadowOf(activity).nextStartedActivityForResult
        assertEquals(QRCodeScanActivity::class.java.name, opened(activity))
        Robolectric.buildActivity(QRCodeScanActivity::class.java, scanner.intent).setup()
        // Clearing here means opened() afterwards sees only what the scan result starts.
        shadowOf(activity).clearNextStartedActivities()
        // no camera here: the scanner's result is handed back as it would return it
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
    }

    @Test
    fun launchOpensLoginOrWithAStoredTokenTheCaptureScreen() {
        // LaunchActivity must wait at least 1000 ms of real time before it leads anywhere.
        val launched = System.currentTimeMillis()
        val first = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idleUntil { shadowOf(first).peekNextStartedActivity() != null }
        assertTrue(System.currentTimeMillis() - launched >= 1000)
        assertEquals(LoginActivity::class.java.name, opened(first))

        // With a stored user token, launch skips login and opens the capture screen.
        UserItem.share.loginSuccess("stored")
        val second = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idleUntil { shadowOf(second).peekNextStartedActivity() != null }
        assertEquals(PacketIndexActivity::class.java.name, opened(second))
    }

    @Test
    fun theAgreementGatesBothButtonsAndIsSetByTheProtocolDialog() {
        val activity = login()
        val checkbox = activity.findViewById<CheckBox>(R.id.protocol_checkbox)
        activity.findViewById<View>(R.id.login_btn).performClick()
        assertEquals("请阅读并同意用户协议", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.browser_login_btn).performClick()
        // Without the agreement, neither button starts anything.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertNull(opened(activity))

        activity.onProtocolClicked(checkbox)
        val agreement = ShadowDialog.getLatestDialog()
        // Agreeing ticks and activates the buttons, and a new LoginActivity starts already ticked.
        agreement.findViewById<Button>(R.id.positive_btn).performClick()
        assertTrue(checkbox.isChecked && activity.findViewById<View>(R.id.login_btn).isActivated)
        assertFalse(agreement.isShowing)
        assertTrue(login().findViewById<CheckBox>(R.id.protocol_checkbox).isChecked)

        activity.onProtocolClicked(checkbox)
        // Declining clears the box and the button state, and that too carries over to a new
        // screen.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.negative_btn).performClick()
        assertFalse(checkbox.isChecked || activity.findViewById<View>(R.id.browser_login_btn).isActivated)
        assertFalse(login().findViewById<CheckBox>(R.id.protocol_checkbox).isChecked)
    }

    @Test
    fun aScannedTokenIsExchangedStoredAndOpensTheCaptureScreen() {
        val activity = login()
        // The stub accepts an issued token once and returns a new token starting with "user-".
        scan(activity, "https://backend.example/login?token=${backend.issueLoginToken()}")
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(PacketIndexActivity::class.java.name, opened(activity))
        assertTrue(storedToken()!!.startsWith("user-"))
    }

    @Test
    fun aRefusedTokenShowsTheBackendsMessageAndStaysOnLogin() {
        val activity = login()
        // "unknown" was never issued, so the stub refuses it with code 401 and its message, and
        // nothing is stored.
        scan(activity, "https://backend.example/login?token=unknown")
        idleUntil { ShadowToast.getTextOfLatestToast() == "二维码已失效，请刷新后重试" }
        assertNull(opened(activity))
        assertNull(storedToken())
    }

    @Test
    fun theBrowserButtonOpensTheBrowserOnlyWhenItIsInstalled() {
        val activity = login()
        activity.findViewById<CheckBox>(R.id.protocol_checkbox).performClick()
        activity.findViewById<View>(R.id.browser_login_btn).performClick()
        // No package with BROWSER_PACKAGE_NAME is installed yet, so only a toast appears.
        assertEquals(activity.getString(R.string.tip_browser_no_installed), ShadowToast.getTextOfLatestToast())
        assertNull(opened(activity))

        // Installing the package is enough for the same button to open BROWSER_DEEP_LINK.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = LoginActivity.BROWSER_PACKAGE_NAME
            applicationInfo = ApplicationInfo().apply { packageName = LoginActivity.BROWSER_PACKAGE_NAME }
        })
        activity.findViewById<View>(R.id.browser_login_btn).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(LoginActivity.BROWSER_DEEP_LINK, intent.dataString)
    }

    @Test
    fun theBrowsersReturnWithATokenLogsInWhileTheLoginScreenIsOpen() {
        val open = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val back = Intent(Intent.ACTION_VIEW, Uri.parse("hummingbird://login?token=from-browser"))
        // deliver the browser's intent as Android would, given the manifest's launch mode
        val info = open.get().packageManager.getActivityInfo(ComponentName(open.get(), LoginActivity::class.java), 0)
        // With LAUNCH_MULTIPLE a new instance receives the link in onCreate. Any other mode hands
        // it to the open one through onNewIntent. Both paths must log in.
        val activity = if (info.launchMode == ActivityInfo.LAUNCH_MULTIPLE) login(back)
            else open.pause().stop().newIntent(back).restart().start().resume().get()
        assertEquals("from-browser", storedToken())
        assertEquals(PacketIndexActivity::class.java.name, opened(activity))
    }
}
