/*
 * Keeps loaded MoPub interstitials keyed by an ad position string and reports each step to
 * ActionServer. prepare checks its inputs, then builds a MoPubInterstitial whose listener puts it
 * into intersCached once it loads. show records the caller's ShowListener for that position and,
 * if isCached holds, shows the stored ad. The ad's callbacks look up that position's listener when
 * each event fires, so shown, click and close reach whichever listener show registered last.
 * Dismissal removes and destroys the ad, so showing again needs another prepare.
 */
package com.github.shadowsocks.server

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.github.shadowsocks.utils.ActionServer
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubInterstitial

object MbInterServer {

    /**
     * Entries are added only in onInterstitialLoaded and removed only in onInterstitialDismissed.
     */
    private val intersCached = HashMap<String, MoPubInterstitial>()
    /**
     * Holds the listener from the latest show call for each position; a new show call overwrites
     * it.
     */
    private val intersShowListener = HashMap<String, AdInnerServer.ShowListener>()

    fun prepare(context: Context, adPosition: String, adId: String, listener: AdInnerServer.LoadListener) {
        ActionServer.report("MBNIN_PRE_$adPosition")
        // A position that already holds a ready ad reports loaded at once, with no new request.
        // For example, a second prepare for "home" after a successful load calls loaded() straight
        // away.
        if (isCached(adPosition)) {
            ActionServer.report("MBNIN_CACHED_$adPosition")
            listener.loaded()
            return
        }
        if (TextUtils.isEmpty(adId)) {
            ActionServer.report("MBNIN_PRE_ERR_$adPosition", "ERR_ID")
            listener.error("ERR_ID")
            return
        }
        // The interstitial is built from the Activity, so any other Context ends with ERR_ACT
        // before a request starts.
        if (context !is Activity) {
            ActionServer.report("MBNIN_PRE_ERR_$adPosition", "ERR_ACT")
            listener.error("ERR_ACT")
            return
        }
        ActionServer.report("MBNIN_PREST_$adPosition")
        val interReq = MoPubInterstitial(context, adId)
        interReq.setAdUnitId(adId)
        interReq.setInterstitialAdListener(object : MoPubInterstitial.InterstitialAdListener {
            override fun onInterstitialLoaded(interstitial: MoPubInterstitial) {
                ActionServer.report("MBNIN_PRE_SUC_$adPosition")
                // An ad enters the cache only after it loads, so a pending or failed request
                // leaves isCached false.
                intersCached[adPosition] = interReq
                listener.loaded()
            }

            override fun onInterstitialFailed(interstitial: MoPubInterstitial, code: MoPubErrorCode?) {
                // A null error code is both reported and passed to the listener as ERR_UNKNOWN.
                val s = code?.name ?: "ERR_UNKNOWN"
                ActionServer.report("MBNIN_PRE_ERR_$adPosition", s)
                // The failed ad is destroyed without ever entering intersCached.
                interstitial.destroy()
                listener.error(s)
            }


            override fun onInterstitialShown(interstitial: MoPubInterstitial) {
                ActionServer.report("MBNIN_IMP_$adPosition")
                // If show has not registered a listener for this position, the impression is only
                // reported.
                intersShowListener[adPosition]?.shown()
            }

            override fun onInterstitialDismissed(interstitial: MoPubInterstitial) {
                // Dropping and destroying the ad on dismiss lets the next prepare start a fresh
                // request for this position.
                intersCached.remove(adPosition)
                interstitial.destroy()
                ActionServer.report("MBNIN_CLOSE_$adPosition")
                intersShowListener[adPosition]?.close()
            }

            override fun onInterstitialClicked(interstitial: MoPubInterstitial) {
                ActionServer.report("MBNIN_CLICK_$adPosition")
                intersShowListener[adPosition]?.click()
            }
        })
        interReq.load()
    }

    fun show(adPosition: String, listener: AdInnerServer.ShowListener) {
        ActionServer.report("MBNIN_SHOW_$adPosition")
        // The listener is stored before the cache check, so the error path reaches it through the
        // map, and later callbacks from the ad find it too.
        intersShowListener[adPosition] = listener
        if (!isCached(adPosition)) {
            ActionServer.report("MBNIN_SHOW_ERR_$adPosition")
            intersShowListener[adPosition]?.showErr()
            return
        }
        ActionServer.report("MBNIN_SHOW_START_$adPosition")
        // Nothing is returned here; the outcome arrives through the callbacks set up in prepare.
        intersCached[adPosition]?.show()
    }

    /**
     * An entry counts only while the SDK also reports it isReady.
     */
    fun isCached(adPosition: String): Boolean {
        if (!intersCached.containsKey(adPosition)) {
            return false
        }
        return intersCached[adPosition]?.isReady ?: false
    }
}
