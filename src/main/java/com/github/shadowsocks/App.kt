package com.github.shadowsocks

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.github.shadowsocks.server.AdInnerServer
import com.github.shadowsocks.server.AppOpenManager
import com.github.shadowsocks.server.NodeServer
import com.github.shadowsocks.server.PayServer

/**
 * The app's start: keeps the app in the proxy core, follows activities for the app-open ad, makes
 * the channel that LockerService posts to, then loads the ad config, billing and nodes.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Core.init(this)
        registerActivityLifecycleCallbacks(AppOpenManager.getInstance())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel("1022", "1022", NotificationManager.IMPORTANCE_LOW)
            )
        }
        AdInnerServer.init(this)
        PayServer.init(this)
        NodeServer.init(this)
    }
}
