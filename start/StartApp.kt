/*
 * The app's start here: Robolectric is its host. It runs the backend stand-in from stubs/, points
 * Api.session.hostUrl at it, launches LaunchActivity as the launcher would, follows where it
 * leads, prints that screen's activity and visible texts and saves it as target/start-screen.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
package com.cynenix.hummingbird

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cynenix.hummingbird.common.Api
import com.cynenix.hummingbird.stubs.BackendStub
import com.cynenix.hummingbird.views.LaunchActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics is needed for draw() to produce real pixels in the screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        BackendStub("1.0.0").use { backend ->
            Api.session.hostUrl = backend.url
            val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
            var activity: Activity = launch
            // After 5 s the loop ends and the launch screen itself is printed.
            val deadline = System.currentTimeMillis() + 5000
            while (activity === launch && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                // Sleeping gives background work time, and idling runs what it posted to the main
                // thread.
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(launch).nextStartedActivity?.let { intent ->
                    activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
                }
            }
            val root = activity.window.decorView
            println("Screen: ${activity.javaClass.simpleName}")
            texts(root).forEach { println("  $it") }
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            // PNG is lossless, so the quality of 100 is ignored.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }

    /**
     * A view that is not shown is skipped together with its children. Only TextViews with text are
     * printed, and Buttons count as TextViews.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
