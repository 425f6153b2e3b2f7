/*
 * Provides a shared toolbar and system-bar helpers for the app's activities. A subclass sets its
 * content view first and then calls setUpToolbar, which finds the toolbar, title and both buttons
 * in that layout. transparentNav and the two button fields depend on that call. The status-bar
 * helpers use WindowInsetsController on Android R and newer, and systemUiVisibility flags on older
 * versions.
 */
package com.cynenix.hummingbird.views

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.cynenix.hummingbird.R

open class BaseActivity: AppCompatActivity() {
    private var navBar : Toolbar? = null
    /**
     * Only setUpToolbar assigns this, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rightBtn : Button
    lateinit var leftBtn : ImageButton

    private var navTitle = ""
        set(value) {
            findViewById<TextView>(R.id.nav_bar_title).text = value
            field = value
        }

    fun setUpToolbar(title : String, leftEnable : Boolean = false, rightBtnTitle : String? = null) {
        navBar = findViewById(R.id.nav_bar)
        rightBtn = findViewById(R.id.nav_bar_right_btn)
        leftBtn = findViewById(R.id.nav_bar_left_btn)
        setSupportActionBar(navBar)

        if (leftEnable) {
            leftBtn.visibility = View.VISIBLE
        }

        if (rightBtnTitle != null) {
            rightBtn.visibility = View.VISIBLE
            rightBtn.text = rightBtnTitle
        }

        navTitle = title
        // The left button navigates back even when it stays hidden because leftEnable is false.
        leftBtn.setOnClickListener {
            onBackPressed()
        }
    }

    fun transparentNav() {
        // Does nothing until setUpToolbar has run, because navBar is still null.
        navBar?.setBackgroundColor(Color.TRANSPARENT)
    }

    fun hideStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            controller?.hide(WindowInsets.Type.statusBars())
        } else {
            val decorView = window.decorView
            val color = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            decorView.systemUiVisibility = color
        }
    }

    fun lightStatusBarColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController
            // Clears the light-status-bar appearance so the status bar icons are drawn light;
            // below M nothing changes.
            controller?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =  window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
