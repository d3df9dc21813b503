/*
 * Robolectric tests that drive the app's screens and services by building activities and services,
 * advancing the main looper clock with idle(ms), and reading which activity started next, which
 * views show what, what the shared DataStore holds, and which ads InterServer or NativeServer
 * report as cached. Timings matter throughout: each idle call moves the same virtual clock
 * forward, so the assertions between calls check what has happened by that point. Several tests
 * share process-wide singletons such as AppOpenManager, BaseService.state and ProxyServer, which
 * AppTest empties after each test.
 */
package com.github.shadowsocks

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.server.*
import com.github.shadowsocks.ui.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import proxy.vpn.network.safe.R

class ScreensTest : AppTest() {
    private val store get() = DataStore.publicStore

    /**
     * Takes the next queued started-activity intent from the shadow application, or null when
     * nothing was started; each call removes the intent, so a later call sees only newer starts.
     */
    private fun next() = shadowOf(app).nextStartedActivity
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Reads the resource id a view's image was built from: an ImageView's drawable if it has one,
     * otherwise the view's background; a null view that is not an ImageView throws at v!!.
     */
    private fun res(v: View?) = shadowOf((v as? ImageView)?.drawable ?: v!!.background).createdFromResId

    /** Runs block, then waits for the plain threads it started (the ping threads) to end. */
    private fun joinThreads(block: () -> Unit) {
        // Threads are compared by identity before and after the block; threads that already ended
        // are not in the second set and need no wait, and only those with the default "Thread-"
        // name are joined, each for at most 10 s.
        val before = Thread.getAllStackTraces().keys
        block()
        (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(10000) }
    }

    @Test
    fun splashCyclesTipsAndOpensMainWithAction() {
        // The launch intent's action is expected to be passed on to the main screen. The tip is
        // read at 200, 1200, 2200 and 3200 ms: no screen has started by 1200 ms, the main screen
        // has by 2200 ms, and the tip still changes once more after the splash is finishing.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent("proxy.vpn.network.safe.reward")).setup().get()
        val tips = ArrayList<String>()
        idle(200); tips += text(splash, R.id.splash_tips)
        idle(1000); tips += text(splash, R.id.splash_tips)
        assertNull(next())
        idle(1000); tips += text(splash, R.id.splash_tips)
        val main = next()
        assertEquals(ProxyActivity::class.java.name, main.component!!.className)
        assertEquals("proxy.vpn.network.safe.reward", main.action)
        assertTrue(splash.isFinishing)
        idle(1000); tips += text(splash, R.id.splash_tips)
        assertEquals(listOf(R.string.splash_one, R.string.splash_two, R.string.splash_three, R.string.splash_four)
            .map { app.getString(it) }, tips)
    }

    /** Each launch is a cold one from the launcher (no other screen started); 1, 4, 7... show the protect dialog. */
    @Test
    fun splashPreparesProtectAdOnlyOnLaunchesThatShowIt() {
        // Only a stored count of 1 expects the protect interstitial to be cached 100 ms after
        // launch; 0, 2 and 3 expect it not to be. The message names the count, so a failure shows
        // which case broke.
        for ((count, expected) in listOf(0 to false, 2 to false, 3 to false, 1 to true)) {
            store.putInt("lastMainProtect", count)
            val c = Robolectric.buildActivity(SplashActivity::class.java).setup()
            idle(100)
            assertEquals("lastMainProtect $count", expected, InterServer.isCached("MAIN_PRO_INTER"))
            // Pausing and stopping each splash sends the app to the background before the next
            // launch in the loop.
            c.pause().stop()
        }
    }

    @Test
    fun splashWaitsForAppOpenAdToClose() {
        // An earlier visit loaded the app-open ad; the app is in the background again.
        val before = Robolectric.buildActivity(PrivacyActivity::class.java).setup()
        InterServer.prepare(app, "OPEN_INTER"); idle(100)
        before.pause().stop()
        // Starts non-null so that, if openShown never runs, assertNull fails instead of passing by
        // default.
        var startedWhileAd: Intent? = Intent()
        AppOpenManager.getInstance().registerListener(object : AppOpenManager.AppOpenListener {
            // The stand-in ad closes in the same turn it opens, so the splash timer is run while it shows.
            override fun openShown() { idle(3000); startedWhileAd = next() }
            override fun openDismiss() {}
        })
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(100)
        // The splash's 3 s timer ran inside openShown while the ad showed, and no screen was
        // started then; the main screen starts only after the ad is done.
        assertNull(startedWhileAd)
        assertEquals(ProxyActivity::class.java.name, next().component!!.className)
    }

    @Test
    fun appOpenAdOnForegroundUnlessFromNotification() {
        var shown = 0
        AppOpenManager.getInstance().registerListener(object : AppOpenManager.AppOpenListener {
            override fun openShown() { shown++ }
            override fun openDismiss() {}
        })
        val c = Robolectric.buildActivity(PrivacyActivity::class.java).setup()
        InterServer.prepare(app, "OPEN_INTER")
        idle(100)
        // No ad is shown on the first start; the app-open ad is shown only when the app returns to
        // the foreground.
        assertEquals(0, shown)
        c.pause().stop().restart().resume(); idle(100)
        assertEquals(1, shown)
        idle(100)
        // 100 ms after being shown, the app-open ad is expected to be cached again for the next
        // return.
        assertTrue(InterServer.isCached("OPEN_INTER"))
        AppOpenManager.getInstance().fromMain = false // as in the 10 s after a notification tap
        c.pause().stop().restart().resume(); idle(100)
        assertEquals(1, shown)
    }

    @Test
    fun quickToggleShortcutAndToggle() {
        // With ACTION_CREATE_SHORTCUT the screen returns a shortcut whose target intent reopens
        // the same activity with ACTION_MAIN, and then finishes.
        val create = Robolectric.buildActivity(QuickToggleShortcut::class.java, Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get()
        assertEquals(Activity.RESULT_OK, shadowOf(create).resultCode)
        @Suppress("DEPRECATION")
        val target = shadowOf(create).resultIntent.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!
        assertEquals(QuickToggleShortcut::class.java.name, target.component!!.className)
        assertEquals(Intent.ACTION_MAIN, target.action)
        assertTrue(create.isFinishing)

        val states = ArrayList<BaseService.State>()
        // Two taps toggle the service: the first is expected to go from Connecting at 10 ms to
        // Connected 700 ms later, the second from Stopping to Stopped. Each tap finishes its
        // screen at once.
        repeat(2) {
            val tap = Robolectric.buildActivity(QuickToggleShortcut::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
            idle(10); states += BaseService.state
            assertTrue(tap.isFinishing)
            idle(700); states += BaseService.state
        }
        assertEquals(listOf(BaseService.State.Connecting, BaseService.State.Connected,
            BaseService.State.Stopping, BaseService.State.Stopped), states)
    }

    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun tip(): String {
        // 2021 is the notification id the locker posts; its RemoteViews are inflated into a
        // throwaway FrameLayout so the tip's text can be read.
        val n: Notification = shadowOf(nm).getNotification(2021)
        return n.contentView.apply(app, FrameLayout(app)).findViewById<TextView>(R.id.long_vn_tip).text.toString()
    }

    private fun startLocker(): ServiceController<LockerService> {
        LockerService.startLockerListener(app)
        // startLockerListener only asks for the service; the test builds it from that queued
        // intent and runs onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(LockerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun lockerNotificationButtonsAndRestart() {
        val service = startLocker()
        assertEquals(app.getString(R.string.long_switch_discon), tip())
        // The proxy service's state reaches ProxyServer through the locker, and the notification follows it.
        Core.startService(); idle(700)
        assertEquals(BaseService.State.Connected, ProxyServer.getServer().curState)
        assertEquals(app.getString(R.string.long_switch_con), tip())

        // After each notification button broadcast, fromMain is false at once and still false 9910
        // ms after the broadcast (10 + 9900), and true again by 10010 ms, so it is expected to be
        // restored between those two points.
        for ((action, screen) in listOf("LONG_OPEN" to ProxyActivity::class.java, "LONG_DETECTION" to WifiCheckActivity::class.java)) {
            app.sendBroadcast(Intent(action)); idle(10)
            assertEquals(screen.name, next().component!!.className)
            assertFalse(AppOpenManager.getInstance().fromMain)
            idle(9900)
            assertFalse(AppOpenManager.getInstance().fromMain)
            idle(100)
            assertTrue(AppOpenManager.getInstance().fromMain)
        }
        Core.stopService(); idle(700)
        assertEquals(BaseService.State.Stopped, ProxyServer.getServer().curState)

        // Destroying the locker service is expected to remove notification 2021 and to ask for
        // LockerService to be started again.
        service.destroy()
        assertNull(shadowOf(nm).getNotification(2021))
        assertEquals(LockerService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun lockerRefreshesOnSystemBroadcasts() {
        startLocker()
        // System broadcasts rebuild the notification from the stored flag.
        var on = false
        // The flag alternates true then false, so each broadcast must change the tip for the
        // assertion to pass; the failure message names the broadcast action.
        for (b in listOf(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:x")), Intent(Intent.ACTION_SCREEN_ON))) {
            on = !on
            store.putBoolean("curConnected", on)
            app.sendBroadcast(b); idle(10)
            assertEquals(b.action, app.getString(if (on) R.string.long_switch_con else R.string.long_switch_discon), tip())
        }

    }

    @Test
    fun wifiCheckStepsPingsAndResult() {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The stored key below is built from info.ssid as WifiInfo reports it, not from the raw
        // "Home" bytes.
        val info = WifiInfo.Builder().setSsid("Home".toByteArray()).build()
        shadowOf(wifi).setConnectionInfo(info)
        // Opened from a screen of the app, so the check's interstitial may load.
        Robolectric.buildActivity(PrivacyActivity::class.java).setup()
        val steps = ArrayList<String>()
        lateinit var check: WifiCheckActivity
        // The ping threads started by the check are joined before the store is read, so the ping
        // keys have been written.
        joinThreads {
            check = Robolectric.buildActivity(WifiCheckActivity::class.java).setup().get()
            // The delays add up to reading the step text at 0, 1000, 3000, 5000, 7000 and 8000 ms,
            // one reading per step.
            for (ms in listOf(0L, 1000, 2000, 2000, 2000, 1000)) { idle(ms); steps += text(check, R.id.net_check_info) }
        }
        assertEquals(listOf(R.string.check_info_connection, R.string.check_info_us, R.string.check_info_euro,
            R.string.check_info_asia, R.string.check_info_signal, R.string.check_info_safety).map { app.getString(it) }, steps)
        // getInt gives null for a missing key, so each ping key must have been stored.
        for (key in listOf("lastUsPing", "lastEuroPing", "lastAsiaPing")) assertNotNull(key, store.getInt(key))
        assertEquals(true, store.getBoolean("lastWifiChecked"))
        assertEquals(true, store.getBoolean("wifiIsChecked${info.ssid}"))
        assertTrue(InterServer.isCached("CHECK_INTER"))
        // When the last step shows, the result screen has not started yet; 1000 ms later the
        // interstitial impression is logged under TCAgent and the result screen starts.
        assertNull(next())
        idle(1000)
        assertTrue(ShadowLog.getLogsForTag("TCAgent").any { it.msg == "AMNIN_IMP_CHECK_INTER" })
        assertEquals(WifiCheckedActivity::class.java.name, next().component!!.className)
        assertTrue(check.isFinishing)
    }

    @Test
    fun wifiCheckEndedInBackgroundShowsResultOnReturn() {
        lateinit var c: ActivityController<WifiCheckActivity>
        joinThreads {
            // The screen is stopped for the whole 10 s the check needs, so the check ends while in
            // the background; no result screen may start then, only within 1000 ms of coming back.
            c = Robolectric.buildActivity(WifiCheckActivity::class.java).setup()
            c.pause().stop()
            idle(10000)
        }
        assertNull(next())
        c.restart().resume(); idle(1000)
        assertEquals(WifiCheckedActivity::class.java.name, next().component!!.className)
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun scanConnectionStoresOnlyForRegionTypes() {
        // The backing SharedPreferences file is read directly so that any key ending in "Ping" is
        // caught, not only the three known ones.
        val prefs = app.getSharedPreferences("publicStore", Context.MODE_PRIVATE)
        // Types 0 and 4 are expected to store no ping at all.
        joinThreads { NetServer.scanConnection("127.0.0.1", 0); NetServer.scanConnection("127.0.0.1", 4) }
        assertFalse(prefs.all.keys.any { it.endsWith("Ping") })
    }

    @Test
    fun wifiCheckedBandsAdRecheckAndClose() {
        fun open(euro: Int, us: Int, asia: Int): Activity {
            store.putInt("lastEuroPing", euro); store.putInt("lastUsPing", us); store.putInt("lastAsiaPing", asia)
            return Robolectric.buildActivity(WifiCheckedActivity::class.java).setup().get()
        }
        // Reads the band drawable of each of the three regions in euro, us, asia order.
        fun bands(a: Activity) = listOf(R.id.checked_euro, R.id.checked_us, R.id.checked_asia).map { res(a.findViewById(it)) }
        val first = open(100, 101, 200)
        assertEquals(listOf("100ms", "101ms", "200ms"), listOf(R.id.check_euro_info, R.id.check_us_info, R.id.check_asia_info).map { text(first, it) })
        // From these samples: 100 ms is normal, 101 and 200 ms are warn, 201 ms is error, and 0
        // and 50 ms are normal.
        assertEquals(listOf(R.drawable.bg_checked_normal, R.drawable.bg_checked_warn, R.drawable.bg_checked_warn), bands(first))
        // No native ad is placed until CHECK_BAN has been prepared; after that, the second screen
        // holds exactly one ad view.
        assertEquals(0, first.findViewById<ViewGroup>(R.id.checked_ad).childCount)

        NativeServer.prepare(app, "CHECK_BAN"); idle(100)
        val second = open(201, 0, 50)
        assertEquals(listOf(R.drawable.bg_checked_error, R.drawable.bg_checked_normal, R.drawable.bg_checked_normal), bands(second))
        assertEquals(1, second.findViewById<ViewGroup>(R.id.checked_ad).childCount)

        second.findViewById<View>(R.id.wifi_recheck).performClick()
        val recheck = next()
        assertEquals(WifiCheckActivity::class.java.name, recheck.component!!.className)
        // getIntExtra defaults to 0, so this fails if the recheck intent does not carry WIFI_FROM
        // = 1.
        assertEquals(1, recheck.getIntExtra("WIFI_FROM", 0))
        assertTrue(second.isFinishing)
        // The first result screen was not finished by the second one's recheck; its close button
        // finishes it.
        first.findViewById<View>(R.id.checked_close).performClick()
        assertTrue(first.isFinishing)
    }

    @Test
    fun circleTipPerType() {
        // Rows are indexed by CIRCLE_TYPE 0 to 3: icon, confirm label, and the screen the confirm
        // button opens.
        val expected = listOf(
            listOf(R.mipmap.ic_circle_netpoor, R.string.circle_net_check, WifiCheckActivity::class.java),
            listOf(R.mipmap.ic_circle_protect, R.string.check_dlg_go, ProxyActivity::class.java),
            listOf(R.mipmap.ic_circle_vip, R.string.circle_vip_get, SpinActivity::class.java),
            listOf(R.mipmap.ic_circle_optimize, R.string.optimize, ProxyActivity::class.java))
        // Type 0's tip string is HTML, so it is compared as the text Html.fromHtml renders.
        val tips = listOf(Html.fromHtml(app.getString(R.string.circle_net_poor)).toString(), app.getString(R.string.circle_protect),
            app.getString(R.string.spin_noti_content), app.getString(R.string.circle_optimize))
        for (type in 0..3) {
            val a = Robolectric.buildActivity(CircleTipActivity::class.java, Intent().putExtra("CIRCLE_TYPE", type)).setup().get()
            assertEquals(expected[type][0], res(a.findViewById(R.id.circle_icon)))
            assertEquals(tips[type], text(a, R.id.circle_tips))
            assertEquals(app.getString(expected[type][1] as Int), text(a, R.id.circle_confirm))
            assertEquals(app.getString(R.string.vip_dlg_cancel), text(a, R.id.circle_cancel))
            a.findViewById<View>(R.id.circle_confirm).performClick()
            assertEquals((expected[type][2] as Class<*>).name, next().component!!.className)
            assertTrue(a.isFinishing)
        }
        // The spin page opens only while it has not been shown; cancel just closes.
        store.putBoolean("spinShown", true)
        val spun = Robolectric.buildActivity(CircleTipActivity::class.java, Intent().putExtra("CIRCLE_TYPE", 2)).setup().get()
        spun.findViewById<View>(R.id.circle_confirm).performClick()
        val cancel = Robolectric.buildActivity(CircleTipActivity::class.java, Intent().putExtra("CIRCLE_TYPE", 1)).setup().get()
        cancel.findViewById<View>(R.id.circle_cancel).performClick()
        // Neither the spin confirm (spinShown already true) nor the cancel starts a screen, yet
        // both screens finish.
        assertNull(next())
        assertTrue(spun.isFinishing && cancel.isFinishing)
    }

    @Test
    fun privacyLoadsPolicy() {
        val a = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        assertEquals("https://docs.example/privacy-policy", shadowOf(a.findViewById<WebView>(R.id.privacy_web)).lastLoadedUrl)
    }

    @Test
    fun pushServicesDeclaredAndCreated() {
        val pm = app.packageManager
        // The firebase messaging action is resolved within the app's own package, so only its
        // declared handler can match.
        val fcm = pm.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(ProxyCloudMsgService::class.java.name, fcm!!.serviceInfo.name)
        assertNotNull(pm.getServiceInfo(ComponentName(app, GePushIntentServer::class.java), 0))
        assertNotNull(Robolectric.buildService(GePushIntentServer::class.java).create().get())
        assertNotNull(Robolectric.buildService(ProxyCloudMsgService::class.java).create().get())
    }
}
