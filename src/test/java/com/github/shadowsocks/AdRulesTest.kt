/*
 * Robolectric tests on the ad servers. Each test starts an activity so ad requests are allowed,
 * calls prepare or showIfAvailable, idles the main looper so the stub loads finish, then checks
 * the cache or the callbacks a Rec collected. The AdMob, Facebook and MoPub stubs fail loads while
 * their failLoads flag is set, which drives the fallback down each position's list. Counters, day
 * keys and last-request times live in DataStore.publicStore, so tests move them by writing keys
 * directly. One test reaches AmInterServer's private cache by reflection to age a loaded ad.
 */
package com.github.shadowsocks

import android.content.Context
import android.os.PowerManager
import android.widget.FrameLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.facebook.ads.FacebookAdsStub
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.server.*
import com.github.shadowsocks.ui.CircleTipActivity
import com.github.shadowsocks.ui.ProxyActivity
import com.google.android.gms.ads.AdMobStub
import com.mopub.common.MoPubStub
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import proxy.vpn.network.safe.R
import java.util.Date

/** Job 18: ad positions from adinfo.json across AdMob, Facebook and MoPub, and the rules around them. */
class AdRulesTest : AppTest() {
    /**
     * Records each callback as a string in call order, with the error message appended, so a test
     * compares the whole sequence in one assert.
     */
    private class Rec : AdInnerServer.ShowListener, AdInnerServer.RewardListener, AdInnerServer.LoadListener {
        val events = ArrayList<String>()
        override fun shown() { events += "shown" }
        override fun showErr() { events += "showErr" }
        override fun close() { events += "close" }
        override fun click() { events += "click" }
        override fun rewarded() { events += "rewarded" }
        override fun loaded() { events += "loaded" }
        override fun error(msg: String) { events += "error $msg" }
    }

    // A started activity puts the app "in app", which ad requests need.
    private fun started() = Robolectric.buildActivity(CircleTipActivity::class.java).setup().get().also { idle(10) }

    private fun info(plat: Int, id: String) = AdInfo().also { it.plat = plat; it.id = id }

    private val store get() = DataStore.publicStore

    @Test
    fun interstitialNativeAndRewardedAdsLoadAndShow() {
        val a = started()
        InterServer.prepare(a, "CHECK_INTER")
        idle(10)
        // prepare only starts the load, and the idle lets it complete before isCached is read.
        assertTrue(InterServer.isCached("CHECK_INTER"))
        val inter = Rec()
        InterServer.showIfAvailable(a, "CHECK_INTER", inter)
        idle(10)
        assertEquals(listOf("shown", "close"), inter.events)

        NativeServer.prepare(a, "CHECK_BAN")
        idle(10)
        val box = FrameLayout(a)
        val native = Rec()
        NativeServer.showIfAvailable(a, "CHECK_BAN", box, native)
        idle(10)
        assertEquals("Test Ad", box.findViewById<TextView>(R.id.primary).text.toString())
        assertEquals("This is a test ad.", box.findViewById<TextView>(R.id.body).text.toString())
        assertEquals("Open", box.findViewById<TextView>(R.id.cta).text.toString())
        assertEquals(listOf("shown"), native.events)

        RewardServer.prepare(a)
        idle(10)
        val reward = Rec()
        RewardServer.showIfAvailable(a, reward)
        idle(10)
        assertEquals(listOf("shown", "rewarded", "close"), reward.events)
    }

    @Test
    fun admobDailyLimitsBlockUntilANewDay() {
        // Each triple is a counter, the count that is still allowed and the store key of its day.
        // With clicks, five are allowed and the sixth blocks canAmShow until the day key is moved
        // to a past day.
        for ((add, limit, dayKey) in listOf(
            Triple(AdInnerServer::addAmClick, 5, "lastAmClickDay"),
            Triple(AdInnerServer::addAmShow, 10, "lastAmShowDay"),
            Triple(AdInnerServer::addAmReq, 20, "lastAmReqDay"))) {
            repeat(limit) { add() }
            assertTrue(dayKey, AdInnerServer.canAmShow())
            add()
            assertFalse(dayKey, AdInnerServer.canAmShow())
            store.putString(dayKey, "2000-01-01")
            assertTrue(dayKey, AdInnerServer.canAmShow())
        }
        // Blocked AdMob steps aside for the next network in the list.
        repeat(21) { AdInnerServer.addAmReq() }
        // Twenty-one requests is one past the request cap of twenty, so MAIN_INTER is loaded by
        // Facebook.
        val a = started()
        InterServer.prepare(a, "MAIN_INTER")
        idle(10)
        assertFalse(AmInterServer.isCached("MAIN_INTER"))
        assertTrue(FbInterServer.isCached("MAIN_INTER"))
    }

    @Test
    fun admobRequestsAreSpaced60sAndExpireAfter4h() {
        val a = started()
        InterServer.prepare(a, "MAIN_INTER")
        idle(10)
        assertTrue(AmInterServer.isCached("MAIN_INTER"))
        // The reload after the close comes within 60 s of the last AdMob request: Facebook serves it.
        InterServer.showIfAvailable(a, "MAIN_INTER", Rec())
        idle(10)
        // The stored request time comes from the AdMob load a moment ago, well inside the 60 s
        // spacing.
        assertFalse(AmInterServer.isCached("MAIN_INTER"))
        assertTrue(FbInterServer.isCached("MAIN_INTER"))
        // 60 s after the last request AdMob is asked again.
        store.putLong("interAmLastReqMAIN_INTER", Date().time - 60_000)
        // The key is interAmLastReq followed by the position. Set to exactly 60 s ago, it lets
        // AdMob load the next reload.
        InterServer.showIfAvailable(a, "MAIN_INTER", Rec())
        idle(10)
        assertTrue(AmInterServer.isCached("MAIN_INTER"))

        // A loaded AdMob ad counts for 4 h.
        @Suppress("UNCHECKED_CAST")
        val cache = AmInterServer::class.java.getDeclaredField("intersCached")
            .apply { isAccessible = true }.get(null) as Map<String, AmInterServer.AmInterBean>
        // Shifting interLoadedTime back by 4 h less a minute leaves a minute of life. A further
        // minute brings the age to 4 h, which counts as expired.
        cache.getValue("MAIN_INTER").interLoadedTime -= 4 * 3600_000L - 60_000
        assertTrue(InterServer.isCached("MAIN_INTER"))
        cache.getValue("MAIN_INTER").interLoadedTime -= 60_000
        assertFalse(InterServer.isCached("MAIN_INTER"))

        // Natives keep their own spacing.
        store.putLong("nativeAmLastReqSPIN_BAN", Date().time - 30_000)
        // The nativeAmLastReq key set 30 s ago blocks AdMob for SPIN_BAN on its own, apart from
        // the interstitial key.
        NativeServer.prepare(a, "SPIN_BAN")
        idle(10)
        assertFalse(AmNativeServer.isCached("SPIN_BAN"))
        assertTrue(FbNativeServer.isCached("SPIN_BAN"))
    }

    @Test
    fun failedUnknownAndEmptyEntriesMoveDownTheList() {
        val a = started()
        AdMobStub.failLoads = true
        InterServer.prepare(a, "MAIN_INTER")
        idle(10)
        assertTrue(FbInterServer.isCached("MAIN_INTER"))

        // When every entry fails the position is freed, so a later prepare starts again.
        FacebookAdsStub.failLoads = true
        MoPubStub.failLoads = true
        // With all three stubs failing, CHECK_INTER ends uncached, and the next prepare is not
        // blocked by the earlier attempt.
        InterServer.prepare(a, "CHECK_INTER")
        idle(10)
        assertFalse(InterServer.isCached("CHECK_INTER"))
        FacebookAdsStub.failLoads = false
        InterServer.prepare(a, "CHECK_INTER")
        idle(10)
        assertTrue(InterServer.isCached("CHECK_INTER"))

        AdMobStub.failLoads = false
        MoPubStub.failLoads = false
        val rec = Rec()
        // An empty id reports ERR_ID before any idle, so the error is given at once.
        AmInterServer.prepare(a, "MY_POS", "", rec)
        assertEquals(listOf("error ERR_ID"), rec.events)
        // Starting from index 0: plat 9 is none of the networks and the AdMob entry has an empty
        // id, so the MoPub entry is the one that loads, and the AdMob request time stays unset.
        InterServer.startReqPolling(a, 0, listOf(info(9, "x"), info(0, ""), info(2, "unit")), "MY_POS")
        idle(10)
        assertTrue(MbInterServer.isCached("MY_POS"))
        assertEquals(0L, store.getLong("interAmLastReqMY_POS", 0))
    }

    @Test
    fun noAdRequestsInBackgroundWithScreenOffOrWhenPaid() {
        fun requestAll(c: Context) {
            InterServer.prepare(c, "MAIN_INTER")
            NativeServer.prepare(c, "SPIN_BAN")
            idle(10)
            assertFalse(InterServer.isCached("MAIN_INTER") || NativeServer.isCached("SPIN_BAN"))
        }
        // This is the application context with no activity started, so the app is not in app.
        requestAll(app)
        val a = started()
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // The screen counts as off while the power manager reports not interactive.
        power.setIsInteractive(false)
        requestAll(a)
        power.setIsInteractive(true)

        BillingClient.purchases.add(Purchase("paid"))
        // The fake billing client now returns a purchase, and syncPaid reads it so that isPaid is
        // true after the idle.
        PayServer.syncPaid()
        idle(10)
        assertTrue(PayServer.isPaid())
        requestAll(a)
        RewardServer.prepare(a)
        idle(10)
        val rec = Rec()
        RewardServer.showIfAvailable(a, rec)
        // For a paid user showErr comes at once, before any idle.
        assertEquals(listOf("showErr"), rec.events)
        assertEquals(1, store.getInt("lastAmReqNum", 0)) // only the app-open ad at the start
    }

    @Test
    fun rewardedFallsBackToMopub() {
        AdMobStub.failLoads = true
        // Nothing here calls prepare for the rewarded ad. Opening ProxyActivity leads to the
        // request, and with AdMob failing, MoPub caches it within the 100 ms idle.
        val a = Robolectric.buildActivity(ProxyActivity::class.java).setup().get()
        idle(100)
        assertTrue(MbRewardServer.isCached())
        val rec = Rec()
        RewardServer.showIfAvailable(a, rec)
        idle(10)
        assertEquals(listOf("shown", "rewarded", "close"), rec.events)
    }
}
