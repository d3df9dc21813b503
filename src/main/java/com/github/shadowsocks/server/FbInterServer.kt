/*
 * Loads and shows Facebook Audience Network interstitial ads, with one cached ad per ad position
 * string, and logs each step with the position appended to the event name. prepare returns at once
 * if the position already holds a loaded ad and fails with ERR_ID for an empty id. Otherwise it
 * starts a load that stores the ad in intersCached only on success. show registers the position's
 * listener and then shows the cached ad. Click, impression and dismiss callbacks look that
 * listener up by position when they fire.
 */
package com.github.shadowsocks.server

import android.content.Context
import android.text.TextUtils
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.CacheFlag
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.github.shadowsocks.utils.ActionServer
import java.util.EnumSet
import java.util.HashMap

object FbInterServer {

    /**
     * Filled only in onAdLoaded; a position's entry is removed only in onInterstitialDismissed.
     */
    private val intersCached = HashMap<String, InterstitialAd>()
    /**
     * Holds the listener from the latest show for each position and is never cleared, so later
     * callbacks for that position reach the newest listener.
     */
    private val intersShowListener = HashMap<String, AdInnerServer.ShowListener>()

    fun prepare(
        context: Context, adPosition: String,
        adId: String,
        listener: AdInnerServer.LoadListener
    ) {
        ActionServer.report("FBNIN_PRE_$adPosition")
        if (isCached(adPosition)) {
            ActionServer.report("FBNIN_CACHED_$adPosition")
            listener.loaded()
            return
        }
        if (TextUtils.isEmpty(adId)) {
            ActionServer.report("FBNIN_PRE_ERR_$adPosition", "ERR_ID")
            listener.error("ERR_ID")
            return
        }
        ActionServer.report("FBNIN_PREST_$adPosition")
        val interReq = InterstitialAd(context, adId)
        interReq.loadAd(
            interReq.buildLoadAdConfig()
                ?.withAdListener(object : InterstitialAdListener {
                    override fun onInterstitialDisplayed(ad: Ad) {}

                    override fun onAdLoaded(ad: Ad) {
                        ActionServer.report("FBNIN_PRE_SUC_$adPosition")
                        intersCached[adPosition] = interReq
                        // The load listener is the one captured from this prepare call, unlike
                        // show-time events, which go through intersShowListener.
                        listener.loaded()
                    }

                    override fun onError(ad: Ad, adError: AdError?) {
                        ActionServer.report(
                            "FBNIN_PRE_ERR_$adPosition",
                            adError?.errorMessage ?: "ERR_UNKNOWN"
                        )
                        // The failed ad is destroyed and never cached, so isCached stays false and
                        // the next prepare starts a new load.
                        interReq.destroy()
                        listener.error(adError?.errorMessage ?: "ERR_UNKNOWN")
                    }

                    override fun onAdClicked(ad: Ad) {
                        ActionServer.report("FBNIN_CLICK_$adPosition")
                        intersShowListener[adPosition]?.click()
                    }

                    override fun onInterstitialDismissed(ad: Ad) {
                        // Removing and destroying the entry on dismiss forces the next prepare
                        // to load a fresh ad.
                        intersCached.remove(adPosition)
                        interReq.destroy()
                        ActionServer.report("FBNIN_CLOSE_$adPosition")
                        intersShowListener[adPosition]?.close()
                    }

                    override fun onLoggingImpression(ad: Ad) {
                        ActionServer.report("FBNIN_IMP_$adPosition")
                        intersShowListener[adPosition]?.shown()
                    }
                })
                ?.withCacheFlags(EnumSet.of(CacheFlag.VIDEO))
                ?.build()
        )
    }

    fun show(
        adPosition: String,
        listener: AdInnerServer.ShowListener
    ) {
        ActionServer.report("FBNIN_SHOW_$adPosition")
        // Registered before the cache check so the error path also reports to this listener.
        intersShowListener[adPosition] = listener
        if (!isCached(adPosition)) {
            ActionServer.report("FBNIN_SHOW_ERR_$adPosition")
            intersShowListener[adPosition]?.showErr()
            return
        }
        ActionServer.report("FBNIN_SHOW_START_$adPosition")
        intersCached[adPosition]?.show()
    }

    /**
     * A missing key and an entry whose isAdLoaded is false both count as not cached.
     */
    fun isCached(adPosition: String): Boolean {
        return when {
            !intersCached.containsKey(adPosition) -> {
                false
            }
            else -> {
                val ad = intersCached[adPosition]
                ad != null && ad.isAdLoaded()
            }
        }
    }
}
