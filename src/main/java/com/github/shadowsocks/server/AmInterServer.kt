/*
 * Loads one interstitial ad per ad position, keeps it in an in-memory map until it is closed, and
 * shows it on request, reporting each step through ActionServer. prepare must load an ad, or find
 * a still-usable cached one, before show can display anything. show registers the listener that
 * the load-time AdListener later looks up by position for open, click and close events. Request
 * pacing is kept in DataStore.publicStore, where each position stores the time of its last load
 * request.
 */
package com.github.shadowsocks.server

import android.content.Context
import android.text.TextUtils
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.ActionServer
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.LoadAdError
import java.util.Date

object AmInterServer {
    /**
     * Checks run in a fixed order: the AdInnerServer lock, an empty id, a usable cache entry, then
     * the per-position interval, so a cached ad is reported as loaded even inside the interval.
     */
    fun prepare(context: Context, adPosition: String, adId: String, listener: AdInnerServer.LoadListener) {
        ActionServer.report("AMNIN_PRE_$adPosition")
        if (!AdInnerServer.canAmShow()) {
            ActionServer.report("AMNIN_PRE_ERR_$adPosition", "ERR_LOCKED")
            listener.error("ERR_LOCKED")
            return
        }
        if (TextUtils.isEmpty(adId)) {
            ActionServer.report("AMNIN_PRE_ERR_$adPosition", "ERR_ID")
            listener.error("ERR_ID")
            return
        }
        if (isCached(adPosition)) {
            ActionServer.report("AMNIN_CACHED_$adPosition")
            listener.loaded()
            return
        }

        val key = "interAmLastReq$adPosition"
        val lastLoadTime = DataStore.publicStore.getLong(key, 0)
        val now = Date().time
        val limitTime = 60000L
        // For example, a request stored at 1_000_000 ms and a call at 1_030_000 ms gives 30_000 <
        // 60_000 and fails; with no stored value the default 0 makes the difference large, so the
        // first request passes.
        if (now - lastLoadTime < limitTime) {
            listener.error("AD_ERR_INTERVAL")
            return
        }

        ActionServer.report("AMNIN_PREST_$adPosition")
        val ad = InterstitialAd(context)
        ad.adUnitId = adId
        // The listener captures adPosition, so every callback of this ad updates the cache, or
        // reads the show listener, of that same position.
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                ActionServer.report("AMNIN_PRE_SUC_$adPosition")
                val bean = AmInterBean()
                bean.interAd = ad
                bean.interLoadedTime = Date().time
                // A successful load replaces any older entry for this position.
                intersCached[adPosition] = bean
                listener.loaded()
            }

            override fun onAdFailedToLoad(e: LoadAdError?) {
                super.onAdFailedToLoad(e)
                ActionServer.report("AMNIN_PRE_ERR_$adPosition", e?.message ?: "ERR_UNKNOWN")
                listener.error(e?.message ?: "ERR_UNKNOWN")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                // The cache entry stays until the ad is closed, so isCached keeps reporting it
                // as usable while it is on screen.
                intersCached.remove(adPosition)
                ActionServer.report("AMNIN_CLOSE_$adPosition")
                intersShowListener[adPosition]?.close()
            }

            override fun onAdImpression() {
                super.onAdImpression()
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                ActionServer.report("AMNIN_CLICK_$adPosition")
                AdInnerServer.addAmClick()
                intersShowListener[adPosition]?.click()
            }

            override fun onAdOpened() {
                super.onAdOpened()
                ActionServer.report("AMNIN_IMP_$adPosition")
                intersShowListener[adPosition]?.shown()
            }
        }
        ad.loadAd(AdInnerServer.getAmRequest())
        AdInnerServer.addAmReq()
        // The timestamp is written when the request is sent, not when it finishes, so a failed
        // load also blocks new requests for this position for the next 60 seconds.
        DataStore.publicStore.putLong(key, now)
    }

    private val intersCached = mutableMapOf<String, AmInterBean>()
    private val intersShowListener = mutableMapOf<String, AdInnerServer.ShowListener?>()

    fun show(adPosition: String, listener: AdInnerServer.ShowListener) {
        ActionServer.report("AMNIN_SHOW_$adPosition")
        // The listener is stored before the cache check so that showErr, and for a shown ad the
        // later open, click and close callbacks, all reach it through the map; a newer show for
        // the same position replaces it.
        intersShowListener[adPosition] = listener
        if (!isCached(adPosition)) {
            ActionServer.report("AMNIN_SHOW_ERR_$adPosition")
            intersShowListener[adPosition]?.showErr()
            return
        }
        ActionServer.report("AMNIN_SHOW_START_$adPosition")
        // The entry is not removed here; onAdClosed removes it.
        intersCached[adPosition]?.interAd?.show()
        AdInnerServer.addAmShow()
    }

    fun isCached(adPosition: String): Boolean {
        if (!intersCached.containsKey(adPosition)) {
            return false
        }
        if (intersCached[adPosition]?.interAd == null) {
            return false
        }
        // Whether the entry is still usable is decided by AdInnerServer.isAmLoadInTime with the
        // load time and 4.
        val loadedTime = intersCached[adPosition]?.interLoadedTime ?: 0L
        return AdInnerServer.isAmLoadInTime(loadedTime, 4L)
    }

    class AmInterBean {
        var interAd: InterstitialAd? = null
        var interLoadedTime: Long = 0L
    }
}
