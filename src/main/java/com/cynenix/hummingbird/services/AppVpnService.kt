package com.cynenix.hummingbird.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import androidx.core.app.NotificationCompat
import com.cynenix.hummingbird.R
import com.cynenix.hummingbird.common.ProxyConfig
import com.cynenix.hummingbird.utils.VpnThread
import java.net.InetAddress

/**
 * vpn.start builds the VPN for the chosen apps and starts the local proxy and VpnThread; vpn.stop
 * takes all three down and ends the service.
 */
class AppVpnService : VpnService() {
    companion object {
        const val ACTION_START = "com.cynenix.hummingbird.vpn.start"
        const val ACTION_STOP = "com.cynenix.hummingbird.vpn.stop"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1

        var status = VpnStatus.Stop
    }

    private var vpnThread: VpnThread? = null
    private var proxyServer: ProxyServer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start()
            ACTION_STOP -> stop()
        }
        return START_NOT_STICKY
    }

    private fun start() {
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "抓包", NotificationManager.IMPORTANCE_LOW))
        }
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.packet_start_start_bg)
            .setContentTitle(getString(R.string.title_app))
            .setContentText("抓包中")
            .build())

        val builder = Builder()
            .setSession(getString(R.string.title_app))
            .addAddress(InetAddress.getByName(ProxyConfig.host), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
        val apps = App.instance.allowedApps
        if (apps.isEmpty()) {
            builder.addDisallowedApplication(packageName)
        } else {
            apps.forEach { builder.addAllowedApplication(it.packageName) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy(ProxyConfig.host, ProxyConfig.port))
        }

        proxyServer = ProxyServer(ProxyConfig.port).apply { start() }
        vpnThread = VpnThread(builder).apply { start() }
        status = VpnStatus.Start
        App.instance.localBroadcastManager.sendBroadcast(Intent(ACTION_START))
    }

    private fun stop() {
        // closing VpnThread's streams closes the interface
        vpnThread?.interrupt()
        vpnThread = null
        proxyServer?.stop()
        proxyServer = null
        status = VpnStatus.Stop
        App.instance.localBroadcastManager.sendBroadcast(Intent(ACTION_STOP))
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
