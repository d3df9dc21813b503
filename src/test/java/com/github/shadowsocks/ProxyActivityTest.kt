/*
 * Robolectric tests of ProxyActivity. They build it through an activity controller, run the main
 * looper with idle, and read its views, the latest showing dialog, toasts and the next started
 * activity or service from Robolectric shadows. State such as vipTime, the spin keys and
 * lastAmShowNum is seeded or checked directly in DataStore.publicStore. connect drives the connect
 * button through the VPN consent result, and await bridges to ProxyServer's timer, which ticks on
 * real time rather than on the looper's clock.
 */
package com.github.shadowsocks

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.server.InterServer
import com.github.shadowsocks.server.NetServer
import com.github.shadowsocks.server.ProxyServer
import com.github.shadowsocks.ui.ProxyActivity
import com.github.shadowsocks.ui.SpinActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import proxy.vpn.network.safe.R
import java.util.Locale

/** ProxyActivity, the main screen: region lock, connect, VIP time, node picker, spin reward, rate, launch cycle. */
class ProxyActivityTest : AppTest() {
    private val store get() = DataStore.publicStore

    /**
     * setup runs create, start and resume. The services the activity started are then run, and a
     * second of looper time lets its posted work finish.
     */
    private fun launch() = Robolectric.buildActivity(ProxyActivity::class.java).setup().also { startServices(); idle(1000) }

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Only a dialog that is still showing is returned, so a dismissed one reads as null.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    /**
     * idle(0) runs the work the click posted before the test looks again.
     */
    private fun Dialog.tap(id: Int) { findViewById<View>(id).performClick(); idle(0) }

    /** Taps the main button, grants the VPN permission and returns the connecting tips seen each second. */
    private fun connect(a: Activity): List<String> {
        a.tap(R.id.proxy_home_disconnect)
        // The button asks for the VPN permission through an activity for result, and answering
        // RESULT_OK lets the connect go on.
        val ask = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null)
        // Reads the tip at 200 ms, 1.2 s, 2.2 s and 3.2 s after the tap, then idles one more
        // second.
        return (0..3).map { idle(if (it == 0) 200 else 1000); a.text(R.id.proxy_open_tips) }.also { idle(1000) }
    }

    /** ProxyServer's tick timer runs on real time; this waits (bounded) for it while running the looper. */
    private fun await(done: () -> Boolean) {
        // Allows up to 10 s of wall time. Each pass sleeps so the timer thread can tick, then runs
        // the looper for what it posted.
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle(0)
        }
    }

    // Stops the proxy so ProxyServer's timer thread does not tick into later tests.
    @After
    fun stopProxy() {
        Core.stopService()
        idle(300)
    }

    @Test
    fun regionLockOnCnSimOrLocale() {
        val def = Locale.getDefault()
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        try {
            for (cn in listOf("sim", "locale")) {
                // In the locale pass the SIM country is cleared, so only Locale.CHINA can trigger
                // the lock.
                if (cn == "sim") tm.setSimCountryIso("cn") else { tm.setSimCountryIso(""); Locale.setDefault(Locale.CHINA) }
                val a = Robolectric.buildActivity(ProxyActivity::class.java).setup().get()
                // A locked screen has no connect button and starts no service, and its lock dialog
                // button finishes the activity.
                assertNull(cn, a.findViewById(R.id.proxy_home_disconnect))
                assertNull(shadowOf(app).nextStartedService)
                dialog()!!.tap(R.id.server_lock_btn)
                assertTrue(cn, a.isFinishing)
            }
            // SIM country first; a non-CN SIM still leaves the locale to decide; neither gives false.
            tm.setSimCountryIso("us")
            // The locale is still CHINA from the loop's second pass, so a US SIM gives true here.
            assertTrue(NetServer.needsRegionLock(app))
            Locale.setDefault(Locale.US)
            assertFalse(NetServer.needsRegionLock(app))
        } finally {
            // The default locale is global to the JVM, so it is put back for later tests.
            Locale.setDefault(def)
        }
    }

    @Test
    fun connectShowsTipsThenConnectedAndDisconnectsBack() {
        val a = launch().get()
        assertTrue(InterServer.isCached("MAIN_INTER"))
        val tips = listOf(R.string.coning_one, R.string.coning_two, R.string.coning_three, R.string.coning_four)
        assertEquals(tips.map { a.getString(it) }, connect(a))
        assertTrue(a.shown(R.id.group_connnected))
        assertEquals(a.getString(R.string.coned_tips), a.text(R.id.proxy_open_tips))
        val time = a.text(R.id.proxy_connected_time)
        assertTrue(time, time.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        await { a.text(R.id.proxy_connected_time) != time }
        // The cached interstitial showed, then the VIP dialog and spin page.
        assertEquals(1, store.getInt("lastAmShowNum"))
        // Connecting started SpinActivity with the extra SPIN_FROM set to FROM_CONNECT.
        val spin = shadowOf(app).nextStartedActivity
        assertEquals(SpinActivity::class.java.name, spin.component!!.className)
        assertEquals("FROM_CONNECT", spin.getStringExtra("SPIN_FROM"))
        // The dialogs come in order: cancelling the VIP dialog brings up the check dialog, which
        // is cancelled in turn.
        dialog()!!.tap(R.id.vip_dlg_concel)
        assertNotNull(dialog()!!.findViewById(R.id.check_dlg_btn))
        dialog()!!.tap(R.id.check_dlg_cancel)

        a.tap(R.id.proxy_connected_anim)
        idle(100)
        // Tapping the connected view starts the disconnect animation. After 1.5 s more the connect
        // button is back and the service is Stopped.
        assertTrue(a.shown(R.id.proxy_disconnecting_anim))
        assertFalse(a.shown(R.id.proxy_home_disconnect))
        idle(1500)
        assertTrue(a.shown(R.id.proxy_home_disconnect))
        assertFalse(a.shown(R.id.group_connnected))
        assertEquals(BaseService.State.Stopped, ProxyServer.getServer().curState)
    }

    @Test
    fun connectSlowerThanTheTipsStillEndsConnected() {
        val a = launch().get()
        // The service's states reach the screen through ProxyServer, as the locker relays them.
        ProxyServer.getServer().handleStatChange(BaseService.State.Connecting, null, null)
        // Five seconds is past the four tips, yet without a Connected state the connect button
        // stays hidden.
        idle(5000)
        assertFalse(a.shown(R.id.proxy_home_disconnect))
        ProxyServer.getServer().handleStatChange(BaseService.State.Connected, null, null)
        idle(1500)
        assertTrue(a.shown(R.id.group_connnected))
        assertEquals(a.getString(R.string.coned_tips), a.text(R.id.proxy_open_tips))
    }

    @Test
    fun vipRewardAddsADayLabelAndConnectedSecondsUseItUp() {
        val a = launch().get()
        a.tap(R.id.proxy_free_anim)
        idle(100)
        // One tap adds a day, 86_400_000 ms, shown as hours and minutes.
        assertEquals(86_400_000L, store.getLong("vipTime"))
        assertEquals("24:00", a.text(R.id.proxy_free_info))
        // The cases are boundaries. One minute or less shows the tips text and 60_001 ms is 0:01.
        // Just under 30 days is 719:59 and 30 days is one month. Months count up to 12 just under
        // 364 days, and 364 days is one year.
        mapOf(
            60_000L to a.getString(R.string.proxy_vip_tips), 60_001L to "0:01", 2_591_999_999L to "719:59",
            2_592_000_000L to a.getString(R.string.vip_month, 1L), 31_449_599_999L to a.getString(R.string.vip_month, 12L),
            31_449_600_000L to a.getString(R.string.vip_year, 1L),
        ).forEach { (ms, label) ->
            store.putLong("vipTime", ms)
            assertEquals("$ms", label, a.text(R.id.proxy_free_info))
        }
        // The connected time: HH:MM:SS, pinned at 99 hours.
        mapOf(3_723_000L to "01:02:03", 356_399_999L to "98:59:59", 356_400_000L to "99:59:59").forEach { (ms, t) ->
            a.onConnectedGo(ms)
            // 3_723_000 ms is 1 h 2 min 3 s. 356_399_999 ms is a millisecond under 99 h and still
            // shows 98:59:59.
            assertEquals(t, a.text(R.id.proxy_connected_time))
        }
        // No node list here (the config is not decoded), so the VIP-node check is not reachable.
        connect(a)
        // A second Connected report (the service reconnected) restarts the one count, not a second.
        idle(0)
        ProxyServer.getServer().handleStatChange(BaseService.State.Connected, null, null)
        store.putLong("vipTime", 10_000)
        Thread.sleep(1500); idle(0)
        // 10_000 falls to 8_000, two deductions of 1_000 within the 1.5 s.
        assertEquals(8_000L, store.getLong("vipTime"))
        store.putLong("vipTime", 1500)
        // 1500 -> 500 -> 0; a value below 0 would never match.
        await { store.getLong("vipTime") == 0L }
        // At 0 the label goes back to the tips text.
        assertEquals(a.getString(R.string.proxy_vip_tips), a.text(R.id.proxy_free_info))
    }

    @Test
    fun paidUserKeepsVipTimeAndHasNoVipViews() {
        // A subscription bought earlier: the store's query at start finds it and it is acknowledged.
        BillingClient.purchases.add(Purchase("paid"))
        idle(100)
        val a = launch().get()
        // A paid user sees neither the free button nor the VIP time label.
        assertFalse(a.shown(R.id.proxy_free_anim))
        assertFalse(a.shown(R.id.proxy_free_info))
        connect(a)
        store.putLong("vipTime", 5000)
        val time = a.text(R.id.proxy_connected_time)
        await { a.text(R.id.proxy_connected_time) != time }
        assertEquals(5000L, store.getLong("vipTime"))
    }

    @Test
    fun nodePickerShowsFallbackHeaderAndDismisses() {
        val a = launch().get()
        val us = a.getString(R.string.name_us)
        // With no nodes the name falls back to the US entry. The picker shows the same name, the
        // ic_us icon and an empty list.
        assertEquals(us, a.text(R.id.proxy_node_name))
        assertFalse(a.shown(R.id.node_change_fragment))
        a.tap(R.id.proxy_node_container)
        assertTrue(a.shown(R.id.node_change_fragment))
        assertEquals(us, a.text(R.id.node_name))
        assertEquals(R.mipmap.ic_us, shadowOf(a.findViewById<ImageView>(R.id.node_icon).drawable).createdFromResId)
        assertEquals(0, a.findViewById<RecyclerView>(R.id.node_list).adapter!!.itemCount)
        a.tap(R.id.node_title_container)
        assertFalse(a.shown(R.id.node_change_fragment))
    }

    @Test
    fun spinRewardAddedOnceOnALaterDay() {
        // Seeds a spin reward of 1 year and 3 days, pending through spinGaid and dated today, so
        // the first launch grants nothing.
        store.putInt("spinDay", 3)
        store.putInt("spinYear", 1)
        store.putLong("vipTime", 1000)
        store.putBoolean("spinGaid", true)
        store.putLong("spinGaidDay", System.currentTimeMillis())
        launch()
        assertEquals(1000L, store.getLong("vipTime"))
        assertNull(dialog())
        store.putLong("spinGaidDay", System.currentTimeMillis() - 86_400_000L)
        val a = launch().get()
        // A day later the reward is added. One year counts as 365 days, so 368 days are added to
        // the 1000 ms.
        assertEquals(1000L + 368 * 86_400_000L, store.getLong("vipTime"))
        assertEquals(a.getString(R.string.spin_total_value, 1, 3), dialog()!!.findViewById<TextView>(R.id.spin_get_value).text.toString())
        dialog()!!.tap(R.id.spin_get)
        launch()
        // After spin_get the third launch adds nothing and shows no dialog, so the reward is
        // granted once.
        assertEquals(1000L + 368 * 86_400_000L, store.getLong("vipTime"))
        assertNull(dialog())
    }

    @Test
    fun rateDialogAfterFirstConnectAndFromDrawer() {
        val c = launch()
        val a = c.get()
        connect(a)
        // Takes the SpinActivity start off the queue before the dialogs are dismissed.
        shadowOf(app).nextStartedActivity
        dialog()!!.tap(R.id.vip_dlg_concel)
        dialog()!!.tap(R.id.check_dlg_cancel)
        // Leaving and coming back after the first connect brings up the rate dialog.
        c.pause().stop().restart().resume()
        idle(100)
        // Five stars opens the app's Play Store page and closes the dialog. A second return shows
        // no rate dialog.
        dialog()!!.tap(R.id.star_five)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://play.google.com/store/apps/details?id=${app.packageName}", view.dataString)
        assertNull(dialog())
        c.pause().stop().restart().resume()
        idle(100)
        assertNull(dialog())

        a.tap(R.id.navi_rate)
        // Three stars shows the rate_low_back toast and closes the dialog.
        dialog()!!.tap(R.id.star_three)
        assertEquals(a.getString(R.string.rate_low_back), ShadowToast.getTextOfLatestToast())
        assertNull(dialog())
        a.tap(R.id.navi_rate)
        dialog()!!.tap(R.id.rate_close)
        assertNull(dialog())
    }

    @Test
    fun launchCycleShowsNothingProtectDialogSpinPage() {
        var a: Activity? = null
        for (n in 1..4) {
            a = launch().get()
            assertNull("launch $n", dialog()) // launch 2 is the protect turn, but MAIN_PRO_INTER is not cached
            val spin = shadowOf(app).nextStartedActivity?.getStringExtra("SPIN_FROM")
            // Across the four launches only the third starts SpinActivity, with FROM_PROTECT.
            assertEquals("launch $n", if (n == 3) "FROM_PROTECT" else null, spin)
        }
        // The splash prepares MAIN_PRO_INTER before the launch that shows the protect dialog.
        InterServer.prepare(a!!, "MAIN_PRO_INTER")
        idle(100)
        assertTrue(InterServer.isCached("MAIN_PRO_INTER"))
        launch()
        val shows = store.getInt("lastAmShowNum", 0)
        dialog()!!.tap(R.id.protect_btn)
        assertNull(dialog())
        // Tapping protect_btn shows the cached ad, which adds one to lastAmShowNum.
        assertEquals(shows + 1, store.getInt("lastAmShowNum", 0))
    }
}
