/*
 * Robolectric tests for the spin wheel and its totals screen, subscription billing, event reports,
 * node config parsing and two standalone helpers. The spin tests pause the choreographer and step
 * time 16 ms at a time with forced redraws, so animations advance with the virtual clock and
 * rewards land in DataStore when the wheel stops. The billing test uses the library's
 * completeNextPurchase flag to choose whether the next purchase flow cancels or buys, then checks
 * PayServer and the ad servers. The other tests call app objects directly and check their results
 * or their TCAgent log lines.
 */
package com.github.shadowsocks

import android.app.Activity
import android.content.Intent
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.server.InterServer
import com.github.shadowsocks.server.NativeServer
import com.github.shadowsocks.server.NodeServer
import com.github.shadowsocks.server.PayServer
import com.github.shadowsocks.ui.PayActivity
import com.github.shadowsocks.ui.ProxyActivity
import com.github.shadowsocks.ui.SpinActivity
import com.github.shadowsocks.ui.SpinTotalActivity
import com.github.shadowsocks.utils.ActionServer
import com.google.firebase.encoders.ObjectEncoder
import com.google.firebase.encoders.ValueEncoder
import com.google.firebase.encoders.config.EncoderConfig
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import proxy.vpn.network.safe.R
import java.util.Calendar

class SpinPayTest : AppTest() {
    private val store get() = DataStore.publicStore

    // The spin page's endless animations would keep an unpaused choreographer busy: frames follow the clock.
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    // View animations ask for no new frame under Robolectric, so each step redraws the window as the host would.
    private fun frames(activity: Activity, ms: Long) = repeat((ms / 16).toInt()) {
        activity.window.decorView.invalidate()
        idle(16)
    }

    private fun spinOnce(spin: SpinActivity) {
        spin.findViewById<View>(R.id.btn_spin).performClick()
        // 8000 ms of frames is taken as enough for the wheel to stop and its result to show.
        frames(spin, 8000)
    }

    @Test
    fun fiveSpinsFollowTheFixedOrderAndOpenTheTotals() {
        store.putInt("spinDay", 2) // won on an earlier visit: day rewards add up
        val spin = Robolectric.buildActivity(SpinActivity::class.java).setup().get()
        val content = spin.findViewById<TextView>(R.id.spin_end_anim_content)
        val times = spin.findViewById<TextView>(R.id.spin_times)
        // The three formatted day-reward texts; a result's index in this list maps back to 1, 3 or
        // 7 days.
        val days = listOf(1, 3, 7).map { spin.getString(R.string.spin_reward_day, it) }
        // A fresh screen starts with 5 spins; each tap counts one down before the wheel turns.
        assertEquals("5", times.text.toString())

        // Spin 1: 1, 3 or 7 days; the button is off while the wheel turns.
        spin.findViewById<View>(R.id.btn_spin).performClick()
        assertFalse(spin.findViewById<View>(R.id.btn_spin).isEnabled)
        assertEquals("4", times.text.toString())
        frames(spin, 8000)
        val first = days.indexOf(content.text.toString())
        assertTrue(content.text.toString(), first >= 0)
        val day1 = listOf(1, 3, 7)[first]
        // Day rewards add to the stored 2, e.g. a 3-day first spin leaves spinDay at 5.
        assertEquals(2 + day1, store.getInt("spinDay"))
        assertEquals(true, store.getBoolean("spinGaid"))
        // The first win stores a positive time in spinGaidDay; spin 5 must not change it.
        val gaidDay = store.getLong("spinGaidDay")!!
        assertTrue(gaidDay > 0)

        spinOnce(spin) // spin 2: nothing
        assertEquals(spin.getString(R.string.spin_reward_no), content.text.toString())
        // A no-reward spin hides the result title and leaves spinDay as it was.
        assertEquals(View.GONE, spin.findViewById<View>(R.id.spin_end_anim_title).visibility)
        assertEquals(2 + day1, store.getInt("spinDay"))
        // spinYear stays unset until spin 3 gives the year.
        assertNull(store.getInt("spinYear"))

        spinOnce(spin) // spin 3: a year
        assertEquals(spin.getString(R.string.spin_reward_year, 1), content.text.toString())
        assertEquals(1, store.getInt("spinYear"))

        spinOnce(spin) // spin 4: nothing
        assertEquals(spin.getString(R.string.spin_reward_no), content.text.toString())
        assertEquals(2 + day1, store.getInt("spinDay"))
        // No screen starts before the fifth spin.
        assertNull(shadowOf(spin).nextStartedActivity)

        spinOnce(spin) // spin 5: 1, 3 or 7 days, then the totals screen
        val day5 = listOf(1, 3, 7)[days.indexOf(content.text.toString())]
        assertEquals(2 + day1 + day5, store.getInt("spinDay"))
        assertEquals(1, store.getInt("spinYear"))
        assertEquals(gaidDay, store.getLong("spinGaidDay"))
        assertEquals("0", times.text.toString())
        assertEquals(SpinTotalActivity::class.java.name, shadowOf(spin).nextStartedActivity.component!!.className)
        assertTrue(spin.isFinishing)
        spin.findViewById<View>(R.id.btn_spin).performClick() // no sixth spin
        // The count stays at 0 after a sixth tap.
        assertEquals("0", times.text.toString())
    }

    @Test
    fun closeDialogStaysOrGoesToTotals() {
        val c = Robolectric.buildActivity(SpinActivity::class.java).setup()
        val spin = c.get()
        spin.findViewById<View>(R.id.spin_close).performClick()
        // Both the close button and back open the same dialog: its cancel button only dismisses,
        // its close button goes to the totals and finishes the spin screen.
        val dlg = ShadowDialog.getLatestDialog()
        assertTrue(dlg.isShowing)
        dlg.findViewById<View>(R.id.spin_cancel_btn).performClick()
        assertFalse(dlg.isShowing)
        assertFalse(spin.isFinishing)
        assertNull(shadowOf(spin).nextStartedActivity)

        spin.onBackPressed() // back asks through the same dialog
        val again = ShadowDialog.getLatestDialog()
        assertTrue(again.isShowing)
        again.findViewById<View>(R.id.spin_close).performClick()
        assertFalse(again.isShowing)
        assertEquals(SpinTotalActivity::class.java.name, shadowOf(spin).nextStartedActivity.component!!.className)
        assertTrue(spin.isFinishing)
        // Once the screen is gone, the spin button's pulse ends with its current cycle.
        c.pause().stop().destroy()
        frames(spin, 700)
        val btn = spin.findViewById<View>(R.id.btn_spin)
        // After 700 ms of frames, ten samples 64 ms apart must all read scaleX 1, so the pulse is
        // at rest and does not start a new cycle.
        assertEquals(listOf(1f), (0..9).map { frames(spin, 64); btn.scaleX }.distinct())
    }

    @Test
    fun totalsShowAdAndAddTomorrowsReminder() {
        store.putInt("spinYear", 1)
        store.putInt("spinDay", 4)
        // An activity below keeps the app in the foreground, so the native ad may load.
        Robolectric.buildActivity(SpinActivity::class.java).setup()
        NativeServer.prepare(app, "SPIN_BAN")
        idle(100)
        val total = Robolectric.buildActivity(SpinTotalActivity::class.java).setup().get()
        // The total text is formatted from spinYear 1 and spinDay 4 as stored above.
        assertEquals(total.getString(R.string.spin_total_value, 1, 4),
            total.findViewById<TextView>(R.id.spin_total_value).text.toString())
        assertTrue(total.findViewById<ViewGroup>(R.id.spin_total_ad).childCount > 0)

        // The reminder box is checked by default, so the button adds the calendar event and
        // finishes.
        assertTrue(total.findViewById<View>(R.id.spin_rece_view).isSelected)
        total.findViewById<View>(R.id.btn_receiver).performClick()
        val intent = shadowOf(total).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, intent.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.data)
        val begin = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0)
        val end = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
        // Tomorrow at 11:00:00.000 local time.
        val at11 = Calendar.getInstance().apply {
            add(Calendar.DATE, 1); set(Calendar.HOUR_OF_DAY, 11); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // The app keeps the current seconds and ms in both times (each from its own Calendar).
        assertTrue("begin $begin", begin - at11 in 0 until 60_000)
        // The end is five minutes after the begin: for a begin of 11:00:37, the end must fall from
        // 11:05:00 to before 11:06:00.
        assertTrue("end $end", end - at11 - 5 * 60_000 in 0 until 60_000)
        assertTrue(total.isFinishing)

        // Unchecked: just closes.
        val other = Robolectric.buildActivity(SpinTotalActivity::class.java).setup().get()
        // Tapping the row unchecks the box, and the button then only closes the screen.
        other.findViewById<View>(R.id.spin_rece_layout).performClick()
        assertFalse(other.findViewById<View>(R.id.spin_rece_view).isSelected)
        other.findViewById<View>(R.id.btn_receiver).performClick()
        assertNull(shadowOf(other).nextStartedActivity)
        assertTrue(other.isFinishing)
    }

    @Test
    fun subscriptionPricesPurchaseAndPaidState() {
        val pay = Robolectric.buildActivity(PayActivity::class.java).setup().get()
        idle(100)
        // The prices come from the billing client's product details.
        assertEquals("$2.99", pay.findViewById<TextView>(R.id.week_money).text.toString())
        assertEquals("$7.99", pay.findViewById<TextView>(R.id.month_money).text.toString())
        assertEquals(View.VISIBLE, pay.findViewById<View>(R.id.pay_week_ll).visibility)

        pay.findViewById<View>(R.id.pay_week_ll).performClick() // the store answers: user cancelled
        idle(100)
        assertFalse(PayServer.isPaid())
        assertFalse(pay.isFinishing)

        // Arms the next billing flow to complete with a purchase instead of a cancel.
        BillingClient.completeNextPurchase = true
        pay.findViewById<View>(R.id.pay_month_ll).performClick()
        idle(100)
        assertTrue(PayServer.isPaid())
        assertTrue(pay.isFinishing)

        val main = Robolectric.buildActivity(ProxyActivity::class.java).setup().get()
        idle(100)
        // A fresh main screen re-reads the purchases from the billing client and must still find
        // the subscription paid.
        assertTrue(PayServer.isPaid()) // synced again from the store's acknowledged purchase
        for (id in listOf(R.id.proxy_free_anim, R.id.proxy_free_info, R.id.proxy_pay_anim))
            assertNotEquals(View.VISIBLE, main.findViewById<View>(id).visibility)
        InterServer.prepare(main, "MAIN_INTER")
        NativeServer.prepare(main, "SPIN_BAN")
        idle(1000)
        // For a paid user, preparing the ads caches neither the interstitial nor the native ad,
        // even after 1000 ms.
        assertFalse(InterServer.isCached("MAIN_INTER"))
        assertFalse(NativeServer.isCached("SPIN_BAN"))
    }

    @Test
    fun reportsReachTalkingDataAndFirebase() {
        ShadowLog.clear()
        ActionServer.report("EV_A")
        ActionServer.report("EV_B", "v")
        ActionServer.report("EV_C", "v", "m")
        ActionServer.report("EV_D", hashMapOf("k" to "x"))
        ActionServer.googleReport("EV_G", "v") // reaches FirebaseAnalytics without throwing
        val logs = ShadowLog.getLogsForTag("TCAgent").map { it.msg }
        // Event ids alone are logged bare; a label is logged as "Label {Value=...}", and a map as
        // its own entries.
        assertEquals(listOf("EV_A", "EV_B Label {Value=v}"), logs.take(2))
        // The order of Message and Value in the three-argument form is not fixed by the test, only
        // that both appear.
        assertTrue(logs[2], logs[2].startsWith("EV_C Label") && "Message=m" in logs[2] && "Value=v" in logs[2])
        assertEquals("EV_D Label {k=x}", logs[3])
    }

    @Test
    fun undecodedConfigLeavesNoNodesAndTheUsFallback() {
        // With no node config decoded, the node list is empty and the main screen shows the US
        // icon and name.
        assertTrue(NodeServer.getTotalNode().isEmpty())
        assertNull(NodeServer.getCurNode())
        val main = Robolectric.buildActivity(ProxyActivity::class.java).setup().get()
        val icon = main.findViewById<ImageView>(R.id.proxy_node_icon)
        assertEquals(R.mipmap.ic_us, shadowOf(icon.drawable).createdFromResId)
        assertEquals(main.getString(R.string.name_us), main.findViewById<TextView>(R.id.proxy_node_name).text.toString())

        val before = ProfileManager.getAllProfiles()!!.map { it.id }
        assertEquals(1, before.size) // ensureNotEmpty's default
        // A string that does not decode as config must leave the profile ids as they were and the
        // nodes empty.
        NodeServer.parseConfig(app, "abcdef0123")
        assertEquals(before, ProfileManager.getAllProfiles()!!.map { it.id })
        assertTrue(NodeServer.getTotalNode().isEmpty())
    }

    @Test
    fun transportConfiguratorRegistersSixEncoderPairs() {
        val seen = ArrayList<Pair<Class<*>, Any>>()
        class Rec : EncoderConfig<Rec> {
            // Records each registration as a (type, encoder) pair and returns itself, as the
            // builder interface requires.
            override fun <U> registerEncoder(type: Class<U>, e: ObjectEncoder<in U>) = apply { seen += type to e }
            override fun <U> registerEncoder(type: Class<U>, e: ValueEncoder<in U>) = apply { seen += type to e }
        }
        com.google.android.datatransport.cct.a.zzb.zza_3.configure(Rec())
        // 12 registrations are expected; grouping the types by encoder object must give six sets
        // of two type names, one per encoder.
        assertEquals(12, seen.size)
        val pairs = seen.groupBy({ it.second }, { it.first.simpleName }).values.map { it.toSet() }.toSet()
        val expected = listOf("zzo zze", "zzr zzk", "zzp zzg", "zza zzd", "zzq zzi", "zzt zzn")
            .map { it.split(" ").toSet() }.toSet()
        assertEquals(expected, pairs)
    }

    @Test
    fun wheelEasingRunsAlongItsCurveFrom0To1() {
        val curve = com.github.shadowsocks.widget.ElasticityInterpolator(0.5f, 0f, 0f, 1f)
        val ys = (0..10).map { curve.getInterpolation(it / 10f) }
        assertEquals(0f, ys.first(), 0f)
        assertEquals(1f, ys.last(), 0f)
        // This point matches a cubic Bézier from (0,0) to (1,1) with control points (0.5,0) and
        // (0,1): at parameter 0.5, x = 3·0.25·0.5·0.5 + 0.125 = 0.3125 and y = 3·0.5·0.25 + 0.125
        // = 0.5.
        assertEquals(0.5f, curve.getInterpolation(0.3125f), 0.001f) // the curve's point at t = 0.5
        // Each of the eleven samples must be strictly greater than the one before.
        assertTrue(ys.zipWithNext().all { (a, b) -> b > a })
    }
}
