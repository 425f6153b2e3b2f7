/*
 * Drives a single dialog through an update check. showStartChecking spins a loading icon with both
 * buttons hidden. showCheckResult then stops the spin and either reports that no update exists or
 * offers the found version with the buttons shown. onCreate inflates the layout and binds the
 * lateinit views, so both show methods work only after the dialog has been created, for example by
 * show(); calling them earlier throws UninitializedPropertyAccessException. Button clicks go
 * through the two nullable callback fields, which callers may replace at any time before a click.
 */
package com.cynenix.hummingbird.views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.cynenix.hummingbird.R

class AppCheckAlertActivity: Dialog {
    lateinit var positiveBtn: Button
    lateinit var negativeBtn: Button
    lateinit var alertIcon: ImageView
    lateinit var descTextView: TextView
    lateinit var alertTitle: TextView
    /**
     * Invoked with this dialog on a positive click; it is null by default, so the button does
     * nothing until a caller assigns it, and the dialog stays open unless the callback dismisses
     * it.
     */
    var positiveCallback: ((dialog: Dialog) -> (Unit))? = null
    /**
     * Defaults to dismissing this dialog; setting it to null makes the negative button do nothing.
     */
    var negativeCallback: (() -> (Unit))? = { this.dismiss() }

    constructor(context: Context): super(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requested before setContentView, since window features must be set before content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_app_check_alert)

        // Removes the default dialog background so only the inflated layout draws, and
        // WRAP_CONTENT sizes the window to that layout.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)

        positiveBtn = findViewById(R.id.positive_btn)
        negativeBtn = findViewById(R.id.negative_btn)
        alertIcon = findViewById(R.id.alert_icon)
        descTextView = findViewById(R.id.alert_desc)
        alertTitle = findViewById(R.id.alert_title)

        // The listeners read the callback fields at click time, so a later reassignment takes
        // effect without rebinding.
        positiveBtn.setOnClickListener { positiveCallback?.invoke(this) }
        negativeBtn.setOnClickListener { negativeCallback?.invoke() }
    }

    fun showStartChecking () {
        alertIcon.setImageResource(R.drawable.icon_loading)
        alertTitle.visibility = View.GONE
        descTextView.text = "正在检测新版本..."
        var margin: ViewGroup.LayoutParams
        margin = positiveBtn.layoutParams
        // Shrinks each button to 1 pixel high and then hides it, so the button row nearly vanishes
        // while the buttons stay in the layout.
        margin.height = 1
        positiveBtn.layoutParams = margin
        margin = negativeBtn.layoutParams
        margin.height = 1
        negativeBtn.layoutParams = margin
        positiveBtn.visibility = View.INVISIBLE
        negativeBtn.visibility = View.INVISIBLE
        // Sets a fixed top padding of 20 pixels and a bottom padding of zero, keeping the current
        // horizontal padding.
        descTextView.setPadding(descTextView.paddingLeft,
                20,
                descTextView.paddingRight,
                0)
        // Starts the spin last, after the loading icon has been set.
        startAnimation()
    }

    fun showCheckResult (newVersion: String?) {
        // Clearing first stops the spin started by showStartChecking; it has no effect if nothing
        // is running.
        stopAnimation()
        alertIcon.setImageResource(R.drawable.alert_icon)
        alertTitle.visibility = View.VISIBLE
        // A null version means no update was found; the buttons stay collapsed and hidden exactly
        // as in the checking state.
        if (newVersion == null) {
            descTextView.text = "当前已是最新版本"
            var margin: ViewGroup.LayoutParams
            margin = positiveBtn.layoutParams
            margin.height = 1
            positiveBtn.layoutParams = margin
            margin = negativeBtn.layoutParams
            margin.height = 1
            negativeBtn.layoutParams = margin
            positiveBtn.visibility = View.INVISIBLE
            negativeBtn.visibility = View.INVISIBLE
            descTextView.setPadding(descTextView.paddingLeft,
                    20,
                    descTextView.paddingRight,
                    descTextView.paddingRight)
        } else {
            descTextView.text = "发现最新版本V${newVersion}，是否更新？"
            var margin: ViewGroup.LayoutParams
            margin = positiveBtn.layoutParams
            // Heights go back to 0 here, not the 1 used while hidden, and both buttons become
            // visible so the callbacks can be reached.
            margin.height = 0
            positiveBtn.layoutParams = margin
            margin = negativeBtn.layoutParams
            margin.height = 0
            negativeBtn.layoutParams = margin
            positiveBtn.visibility = View.VISIBLE
            negativeBtn.visibility = View.VISIBLE
            descTextView.setPadding(
                    descTextView.paddingLeft,
                    0,
                    descTextView.paddingRight,
                    descTextView.paddingRight)
        }
    }

    private fun startAnimation () {
        // Pivots at the icon's centre (0.5 of its own width and height) and turns a full 360
        // degrees every 1000 ms at constant speed, repeating until clearAnimation.
        val rotateAnim = RotateAnimation(
                0f,
                360f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f)
        rotateAnim.interpolator = LinearInterpolator()
        rotateAnim.repeatCount = Animation.INFINITE
        rotateAnim.duration = 1000
        alertIcon.startAnimation(rotateAnim)
    }

    private fun stopAnimation () {
        alertIcon.clearAnimation()
    }
}
