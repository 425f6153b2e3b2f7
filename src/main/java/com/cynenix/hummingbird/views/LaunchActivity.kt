/*
 * Shows the launch layout for one second, then opens the packet index if the user is logged in and
 * the login screen otherwise. It finishes itself so back does not return here.
 */
package com.cynenix.hummingbird.views

import android.content.Intent
import android.os.Bundle
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.model.UserItem
import java.util.Timer
import java.util.TimerTask

class LaunchActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)

        handleNext()
    }

    private fun handleNext() {
        // The task runs on the Timer's own background thread after 1000 ms.
        val timer = Timer()
        timer.schedule(object: TimerTask() {
            override fun run() {
                // the timer's thread ends with its one task
                timer.cancel()
                val intent = if (UserItem.share.isLogin()) {
                    Intent(this@LaunchActivity, PacketIndexActivity::class.java)
                }
                else {
                    Intent(this@LaunchActivity , LoginActivity::class.java)
                }
                startActivity(intent)
                finish()
            }
        }, 1000 )
    }
}
