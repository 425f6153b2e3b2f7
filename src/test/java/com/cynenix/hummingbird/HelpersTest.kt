package com.cynenix.hummingbird

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cynenix.hummingbird.common.DeviceInfo
import com.cynenix.hummingbird.common.get
import com.cynenix.hummingbird.common.getUInt
import com.cynenix.hummingbird.common.ipToUInt
import com.cynenix.hummingbird.common.merge
import com.cynenix.hummingbird.common.setUShort
import com.cynenix.hummingbird.common.toIpString
import com.cynenix.hummingbird.common.toLong
import com.cynenix.hummingbird.model.UserItem
import com.cynenix.hummingbird.services.App
import com.cynenix.hummingbird.views.AppSettingActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun logoutForgetsTheStoredToken() {
        UserItem.share.loginSuccess("abc")
        assertTrue(UserItem.share.isLogin())
        UserItem.share.logout()
        assertFalse(UserItem.share.isLogin())
        assertEquals("", UserItem.share.token)
    }

    @Test
    fun deviceInfoNamesTheDevice() {
        assertEquals("${Build.BRAND} ${Build.MODEL}", DeviceInfo.share.name())
        Settings.Secure.putString(App.instance.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        assertEquals("device-1", DeviceInfo.share.id())
    }

    @Test
    fun theBarHelpersSetUpAndRecolourTheToolbar() {
        val activity = Robolectric.buildActivity(AppSettingActivity::class.java).setup().get()
        assertEquals("设置", activity.findViewById<TextView>(R.id.nav_bar_title).text)
        assertEquals(View.VISIBLE, activity.leftBtn.visibility)
        assertEquals(View.GONE, activity.rightBtn.visibility)
        activity.transparentNav()
        assertEquals(Color.TRANSPARENT, (activity.findViewById<Toolbar>(R.id.nav_bar).background as ColorDrawable).color)
        activity.hideStatusBar()
        activity.lightStatusBarColor()
    }

    @Test
    fun byteAndAddressHelpersConvertBothWays() {
        assertEquals(0x5DB8D822u, "93.184.216.34".ipToUInt())
        assertEquals("93.184.216.34", 0x5DB8D822u.toIpString())
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        assertEquals(0x01020304u, bytes.getUInt(0))
        bytes.setUShort(3, 0xFFFEu)
        assertEquals(0x03FFFEL, bytes.get(2, 3).toLong())
        val first = ByteBuffer.wrap(byteArrayOf(1, 2))
        val merged = first.merge(ByteBuffer.wrap(byteArrayOf(3)))
        assertArrayEquals(byteArrayOf(1, 2, 3), merged.array())
        assertArrayEquals(byteArrayOf(2, 3), merged[1, 2].array())
        assertEquals(0, merged.position())
    }
}
