package com.cynenix.hummingbird.views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Button
import com.cynenix.hummingbird.R

/**
 * Shows the user agreement; agree and disagree each hand the dialog to their callback.
 */
class ProtocolDialog(context: Context) : Dialog(context) {
    var positiveCallback: ((Dialog) -> Unit)? = null
    var negativeCallback: ((Dialog) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_protocol)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        findViewById<Button>(R.id.positive_btn).apply {
            text = "同意"
            setOnClickListener { positiveCallback?.invoke(this@ProtocolDialog) }
        }
        findViewById<Button>(R.id.negative_btn).apply {
            text = "不同意"
            setOnClickListener { negativeCallback?.invoke(this@ProtocolDialog) }
        }
    }
}
