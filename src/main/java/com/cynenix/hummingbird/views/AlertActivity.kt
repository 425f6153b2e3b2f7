/*
 * Dialog that shows the activity_alert layout without a title, on a transparent background, sized
 * to its content. It wires its two buttons to replaceable callbacks.
 */
package com.cynenix.hummingbird.views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import com.cynenix.hummingbird.R

class AlertActivity(context: Context): Dialog(context) {
    /**
     * Set only in onCreate, so touching them before the dialog is shown throws.
     */
    lateinit var positiveBtn: Button
    lateinit var negativeBtn: Button
    /**
     * Gets this dialog so the caller can dismiss it.
     */
    var positiveCallback: ((Dialog) -> Unit)? = null
    /**
     * Dismisses by default; set to null to make the button do nothing.
     */
    var negativeCallback: (() -> Unit)? = {
        this.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_alert)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        positiveBtn = findViewById(R.id.positive_btn)
        negativeBtn = findViewById(R.id.negative_btn)
        // Callbacks are read at click time, so they may be changed after showing.
        positiveBtn.setOnClickListener {
            positiveCallback?.invoke(this)
        }
        negativeBtn.setOnClickListener {
            negativeCallback?.invoke()
        }
    }
}
