package com.cynenix.hummingbird.services

import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.app.NotificationCompat
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.model.VersionItem

/**
 * Tells of a new version, and has the system DownloadManager fetch it and then open it for
 * installation.
 */
class AppUpdateService(private val context: Context) {
    companion object {
        private const val CHANNEL_ID = "update"
        private const val NOTIFICATION_ID = 2
        private const val APK_TYPE = "application/vnd.android.package-archive"
    }

    fun newVersionNotification(info: VersionItem) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_DEFAULT))
        }
        manager.notify(NOTIFICATION_ID, NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.alert_icon)
            .setContentTitle("发现最新版本V${info.version}")
            .setContentText(info.desc)
            .setAutoCancel(true)
            .build())
    }

    fun download(url: String, fileName: String) {
        val manager = context.getSystemService(DownloadManager::class.java)
        val id = manager.enqueue(DownloadManager.Request(Uri.parse(url))
            .setTitle(fileName)
            .setMimeType(APK_TYPE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName))

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) {
                    return
                }
                context.unregisterReceiver(this)
                val uri = manager.getUriForDownloadedFile(id) ?: return
                context.startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_TYPE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }
}
