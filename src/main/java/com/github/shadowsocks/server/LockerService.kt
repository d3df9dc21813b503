/*
 * Runs a long-lived service that keeps an ongoing custom notification showing the VPN connection
 * state and holds the connection to the Shadowsocks background service. startLockerListener starts
 * the service or, if it already runs, only redraws the notification. onStartCommand posts the
 * notification, registers a signal-strength listener and broadcast receivers, stops any VPN and
 * connects a ShadowsocksConnection with the service as callback. Connection callbacks are
 * forwarded to ProxyServer, and stateChanged stores curConnected before redrawing, since
 * buildNotification reads that flag. Screen, power and package broadcasts call startLockerListener
 * again, and onDestroy tears everything down and then starts the service anew.
 */
package com.github.shadowsocks.server

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.service.notification.NotificationListenerService
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.widget.RemoteViews

import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.aidl.TrafficStats
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.ui.ProxyActivity
import com.github.shadowsocks.ui.WifiCheckActivity
import com.github.shadowsocks.utils.ActionServer

import java.util.Date

import proxy.vpn.network.safe.R

class LockerService : NotificationListenerService(), ShadowsocksConnection.Callback {

    companion object {

        private const val OPEN_PEND = 2011
        private const val DETECTION_PEND = 2012
        private const val MSG_NOTI_DIS = 2000

        /**
         * Set in onStartCommand and cleared in onDestroy; startLockerListener uses it to choose
         * between starting the service and only refreshing the notification. It sits in the
         * companion, so it resets only with the process.
         */
        internal var SERVER_RUNNING = false

        @Suppress("DEPRECATION")
        fun startLockerListener(context: Context) {
            // Nothing happens unless SelfServer.isMainProcess accepts this context.
            if (!SelfServer.isMainProcess(context)) {
                return
            }
            if (SERVER_RUNNING) {
                updateNotification(context)
                return
            }
            ActionServer.report("NOTIBAR_START")
            // Recording the start time lets the first updateNotification report the gap since the
            // start.
            DataStore.publicStore.putLong("longNotiLast", Date().time)
            val intent = Intent(context, LockerService::class.java)
            // From API 26 a service started this way must call startForeground shortly afterwards;
            // onStartCommand does that through startFore before anything else that can fail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        @Suppress("DEPRECATION")
        internal fun buildNotification(context: Context): Notification {
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the builder takes channel id 1022.
                Notification.Builder(context, "1022")
            } else {
                Notification.Builder(context)
            }
            val smallView = RemoteViews(context.packageName, R.layout.layout_long_notification)
            // A missing value counts as disconnected.
            val connect = DataStore.publicStore.getBoolean("curConnected") ?: false
            if (connect) {
                smallView.setImageViewResource(
                    R.id.long_vn_switch,
                    R.mipmap.ic_long_switch_on
                )
                smallView.setTextViewText(R.id.long_vn_tip, context.getText(R.string.long_switch_con))
            } else {
                smallView.setImageViewResource(
                    R.id.long_vn_switch,
                    R.mipmap.ic_long_switch_off
                )
                smallView.setTextViewText(
                    R.id.long_vn_tip,
                    context.getText(R.string.long_switch_discon)
                )
            }
            // Both buttons send plain broadcasts with custom actions; only longReceiver,
            // registered in onStartCommand, turns them into activity starts.
            val openIntent = Intent("LONG_OPEN")
            smallView.setOnClickPendingIntent(
                R.id.long_vn_open,
                PendingIntent.getBroadcast(context, OPEN_PEND, openIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            )
            val detectionIntent = Intent("LONG_DETECTION")
            smallView.setOnClickPendingIntent(
                R.id.long_wifi_detection,
                PendingIntent.getBroadcast(context, DETECTION_PEND, detectionIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            )
            builder.setAutoCancel(false)
            builder.setSmallIcon(R.mipmap.ic_launcher)
            // setCustomContentView exists from API 24; older versions take the RemoteViews through
            // setContent.
            if (Build.VERSION.SDK_INT >= 24) {
                builder.setCustomContentView(smallView)
            } else {
                builder.setContent(smallView)
            }
            // Ongoing and not auto-cancelled, so neither a swipe nor a tap removes it.
            builder.setOngoing(true)
            return builder.build()
        }

        /**
         * Reposts the notification and reports the milliseconds since the last refresh or start.
         * With no stored time lastTime is 0, so the reported value is the whole current epoch
         * time.
         */
        internal fun updateNotification(context: Context) {
            val curTime = Date().time
            val lastTime = DataStore.publicStore.getLong("longNotiLast") ?: 0L
            ActionServer.report("NOTBAR_REFRESH", (curTime - lastTime).toString())
            DataStore.publicStore.putLong("longNotiLast", curTime)
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Same id 2021 as startFore, so this replaces the existing notification instead of
            // adding a second one.
            notificationManager.notify(2021, buildNotification(context))
        }

        /**
         * Shared main-thread handler that schedules the delayed fromMain resets in longReceiver.
         */
        internal val MAIN_HANDLER: Handler by lazy {
            Handler(Looper.getMainLooper())
        }

        /**
         * Kept in the companion and replaced with a new connection on every onStartCommand;
         * onDestroy and onBinderDied act on whichever instance is current.
         */
        internal var mSsConnectMgr: ShadowsocksConnection? = null
    }

    init {
        Handler(Looper.getMainLooper()) { message: Message ->
            if (message.what == MSG_NOTI_DIS) {
                disLockerNoti()
            }
            true
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Marked running first, so a broadcast arriving during setup only refreshes the
        // notification instead of starting again.
        SERVER_RUNNING = true
        // Called before the try block, so the foreground requirement is met even if the
        // registrations below throw.
        startFore()
        try {
            mTelMgr = applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            @Suppress("DEPRECATION")
            mTelMgr!!.listen(mTelListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)

            val filter = IntentFilter()
            filter.addAction("android.intent.action.SCREEN_OFF")
            filter.addAction("android.intent.action.SCREEN_ON")
            filter.addAction("android.intent.action.ACTION_POWER_CONNECTED")
            filter.addAction("android.intent.action.PACKAGE_ADDED")
            filter.addAction("android.intent.action.PACKAGE_REMOVED")
            // The package scheme is needed for PACKAGE_ADDED and PACKAGE_REMOVED, whose data is a
            // package URI.
            filter.addDataScheme("package")
            filter.priority = Integer.MAX_VALUE
            registerReceiver(lockerReceiver, filter)
            // Screen and power broadcasts carry no data, so the package scheme above never matches them.
            registerReceiver(lockerReceiver, IntentFilter("android.intent.action.SCREEN_OFF").apply {
                addAction("android.intent.action.SCREEN_ON")
                addAction("android.intent.action.ACTION_POWER_CONNECTED")
            })

            val longFilter = IntentFilter()
            longFilter.addAction("LONG_OPEN")
            longFilter.addAction("LONG_DETECTION")
            registerReceiver(longReceiver, longFilter)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Any VPN is stopped and the flag cleared before connecting, so the notification shows
        // disconnected until stateChanged reports otherwise.
        ProxyServer.getServer().stopVpn()
        DataStore.publicStore.putBoolean("curConnected", false)

        mSsConnectMgr = ShadowsocksConnection(true)
        mSsConnectMgr?.connect(Core.app, this)

        // START_STICKY asks the system to recreate the service after its process is killed.
        return Service.START_STICKY
    }

    private fun startFore() {
        val notification = buildNotification(this)
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Below API 26 the notification is only posted; the service is not put into the
        // foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(2021, notification)
        } else {
            notificationManager.notify(2021, notification)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            @Suppress("DEPRECATION")
            mTelMgr?.listen(mTelListener, PhoneStateListener.LISTEN_NONE)
            // If registration failed earlier, unregisterReceiver throws; the catch lets the state
            // reset, disconnect and restart below still run.
            unregisterReceiver(lockerReceiver)
            unregisterReceiver(longReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Cleared before startLockerListener below; otherwise that call would only refresh the
        // notification and not start the service again.
        SERVER_RUNNING = false
        mSsConnectMgr?.disconnect(Core.app)
        ProxyServer.getServer().stopVpn()
        val notificationManager =
            Core.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(2021)

        // The service restarts itself whenever it is destroyed, as long as isMainProcess allows
        // it.
        startLockerListener(Core.app)
    }

    private fun disLockerNoti() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                Core.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel("1022", 2011)
        }
    }

    /**
     * curConnected is written before updateNotification so that buildNotification draws the new
     * state.
     */
    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        ActionServer.report("CONNECT_STATE_CHANGE", state.name)
        ProxyServer.getServer().handleStatChange(state, profileName, msg)
        // Only Connected counts as connected; every other state shows the off switch and the
        // disconnected text.
        DataStore.publicStore.putBoolean("curConnected", state == BaseService.State.Connected)
        updateNotification(this)
    }

    private var mTelMgr: TelephonyManager? = null

    /**
     * Passes each signal-strength change to NetServer; registered in onStartCommand and removed
     * with LISTEN_NONE in onDestroy.
     */
    private val mTelListener = object : PhoneStateListener() {
        @Suppress("DEPRECATION")
        override fun onSignalStrengthsChanged(strength: SignalStrength?) {
            super.onSignalStrengthsChanged(strength)
            NetServer.setSignalStrength(strength)
        }
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        ActionServer.report("CONNECT_SERVICE_ON")
        ProxyServer.getServer().handleConnect(service)
    }

    override fun onServiceDisconnected() {
        ActionServer.report("CONNECT_SERVICE_OFF")
        ProxyServer.getServer().handleDisconnected()
    }

    /**
     * Disconnecting first lets connect start a fresh binding after the remote binder has died,
     * before ProxyServer is told.
     */
    override fun onBinderDied() {
        ActionServer.report("CONNECT_SERVICE_DIED")
        mSsConnectMgr?.disconnect(this)
        mSsConnectMgr?.connect(this, this)
        ProxyServer.getServer().handleDied()
    }

    override fun trafficUpdated(profileId: Long, stats: TrafficStats) {
        ProxyServer.getServer().handleTrafficUpdated(profileId, stats)
    }

    override fun trafficPersisted(profileId: Long) {
        ProxyServer.getServer().handleTrafficPersisted(profileId)
    }

    /**
     * Handles the two notification buttons: each clears AppOpenManager's fromMain flag for 10
     * seconds and then opens an activity. A null intent is treated as LONG_OPEN.
     */
    private val longReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // The system may pass a null context, so the application context stands in.
            val receiverContext = context ?: Core.app
            val action = intent?.action ?: "LONG_OPEN"
            ActionServer.report("NOTBAR_CLICK", action)
            if (action == "LONG_OPEN") {
                AppOpenManager.getInstance().fromMain = false
                // Each click posts its own restore. Clicks at 0 s and 5 s set the flag false
                // twice, but the first restore, at 10 s, already sets it true, earlier than the
                // second click's window.
                MAIN_HANDLER.postDelayed({
                    AppOpenManager.getInstance().fromMain = true
                }, 10000)
                val proxyIntent = Intent(receiverContext, ProxyActivity::class.java)
                // NEW_TASK is needed because the activity is started from a receiver, not from an
                // activity.
                proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                receiverContext.startActivity(proxyIntent)
            } else if (action == "LONG_DETECTION") {
                AppOpenManager.getInstance().fromMain = false
                MAIN_HANDLER.postDelayed({
                    AppOpenManager.getInstance().fromMain = true
                }, 10000)
                val checkIntent = Intent(receiverContext, WifiCheckActivity::class.java)
                checkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                receiverContext.startActivity(checkIntent)
            }
        }
    }

    /**
     * Every screen on or off, power-connected or package added or removed broadcast either starts
     * the service again or, while it runs, refreshes the notification.
     */
    private val lockerReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            val receiverContext = context ?: Core.app
            startLockerListener(receiverContext)
        }
    }
}
