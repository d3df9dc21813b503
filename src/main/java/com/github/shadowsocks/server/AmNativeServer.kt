/*
 * Loads native ads per ad position through an AdLoader, caches each one in memory, and renders it
 * into a caller-supplied ViewGroup using a medium template layout, reporting each step through
 * ActionServer. prepare runs the same checks and 60-second per-position request interval as the
 * interstitial loader, under its own DataStore key prefix. show registers the listener that the
 * loader's AdListener consults for impression and click events, binds the cached ad into views,
 * and then drops it from the cache. Each loaded native ad is therefore displayed at most once, and
 * a new prepare is needed before the next show.
 */
package com.github.shadowsocks.server

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.ActionServer
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import java.util.Date
import proxy.vpn.network.safe.R

object AmNativeServer {
    private val nativesCached = mutableMapOf<String, AmNativeBean>()
    private val nativesShowListener = mutableMapOf<String, AdInnerServer.ShowListener?>()

    fun prepare(context: Context, adPosition: String, adId: String, listener: AdInnerServer.LoadListener) {
        ActionServer.report("AMNNA_PRE_$adPosition")
        if (!AdInnerServer.canAmShow()) {
            ActionServer.report("AMNNA_PRE_ERR_$adPosition", "ERR_LOCKED")
            listener.error("ERR_LOCKED")
            return
        }
        if (TextUtils.isEmpty(adId)) {
            ActionServer.report("AMNNA_PRE_ERR_$adPosition", "ERR_ID")
            listener.error("ERR_ID")
            return
        }
        if (isCached(adPosition)) {
            ActionServer.report("AMNNA_CACHED_$adPosition")
            listener.loaded()
            return
        }
        // The key prefix differs from the interstitial one, so native and interstitial requests
        // for the same position are paced separately.
        val key = "nativeAmLastReq$adPosition"
        val lastLoadTime = DataStore.publicStore.getLong(key, 0)
        val now = Date().time
        val limitTime = 60000L
        if (now - lastLoadTime < limitTime) {
            listener.error("AD_ERR_INTERVAL")
            return
        }
        ActionServer.report("AMNNA_PREST_$adPosition")
        val builder = AdLoader.Builder(context, adId)
        // This callback runs only on a successful load; it stores the ad with its load time,
        // replacing any older entry for this position.
        builder.forUnifiedNativeAd { ad ->
            ActionServer.report("AMNNA_PRE_SUC_$adPosition")
            val bean = AmNativeBean()
            bean.nativeAd = ad
            bean.nativeLoadedTime = Date().time
            nativesCached[adPosition] = bean
            listener.loaded()
        }
        // Failures arrive through this listener. The impression and click callbacks find the show
        // listener by adPosition, so they reach a caller only after show has registered one.
        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(err: LoadAdError) {
                ActionServer.report("AMNNA_PRE_ERR_$adPosition", err.message)
                listener.error(err.message)
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                ActionServer.report("AMNNA_CLICK_$adPosition")
                AdInnerServer.addAmClick()
                nativesShowListener[adPosition]?.click()
            }

            override fun onAdImpression() {
                super.onAdImpression()
                ActionServer.report("AMNNA_IMP_$adPosition")
                nativesShowListener[adPosition]?.shown()
            }

            override fun onAdClosed() {
                super.onAdClosed()
            }

            override fun onAdOpened() {
                super.onAdOpened()
            }
        }).withNativeAdOptions(NativeAdOptions.Builder().build()).build()
        adLoader.loadAd(AdRequest.Builder().build())
        AdInnerServer.addAmReq()
        // As with interstitials, the time is stored when the request is sent, so a failed load
        // also starts the 60-second wait.
        DataStore.publicStore.putLong(key, now)
    }

    fun show(adPosition: String, container: ViewGroup, listener: AdInnerServer.ShowListener) {
        ActionServer.report("AMNNA_SHOW_$adPosition")
        nativesShowListener[adPosition] = listener
        if (!isCached(adPosition)) {
            ActionServer.report("AMNNA_SHOW_ERR_$adPosition")
            nativesShowListener[adPosition]?.showErr()
            return
        }
        ActionServer.report("AMNNA_SHOW_START_$adPosition")
        // isCached has just returned true, which requires both the entry and its nativeAd to
        // be non-null.
        val nativeAd = nativesCached[adPosition]!!.nativeAd!!
        displayUnifiedNativeAd(container, nativeAd)
        AdInnerServer.addAmShow()
        // Removal happens after rendering, so a second show for this position fails with showErr
        // until prepare loads a new ad.
        nativesCached.remove(adPosition)
    }

    /**
     * Inflates the template without attaching it, binds each asset the ad has into the template's
     * views, and registers those views with the ad view before calling setNativeAd. An empty
     * headline, body or call to action, or a missing icon drawable, leaves the template's own
     * content in that view.
     */
    private fun displayUnifiedNativeAd(group: ViewGroup, ad: UnifiedNativeAd) {
        val nativeAdView =
            (group.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
                R.layout.gnt_medium_template_view,
                group,
                false
            ) as UnifiedNativeAdView

        val primary = nativeAdView.findViewById<View>(R.id.primary) as TextView
        if (!TextUtils.isEmpty(ad.headline)) {
            primary.text = ad.headline
        }
        nativeAdView.headlineView = primary

        val body = nativeAdView.findViewById<View>(R.id.body) as TextView
        if (!TextUtils.isEmpty(ad.body)) {
            body.text = ad.body
        }
        nativeAdView.bodyView = body

        val media = nativeAdView.findViewById<View>(R.id.media_view) as MediaView
        nativeAdView.mediaView = media

        val icon = nativeAdView.findViewById<View>(R.id.icon) as ImageView
        if (ad.icon != null && ad.icon.drawable != null) {
            icon.setImageDrawable(ad.icon.drawable)
        }
        nativeAdView.iconView = icon

        val cta = nativeAdView.findViewById<View>(R.id.cta) as Button
        if (!TextUtils.isEmpty(ad.callToAction)) {
            cta.text = ad.callToAction
        }
        nativeAdView.callToActionView = cta

        nativeAdView.setNativeAd(ad)
        // Any earlier content of the container, such as a previous ad, is cleared so the container
        // holds only this ad view.
        group.removeAllViews()
        group.addView(nativeAdView)
    }

    fun isCached(adPosition: String): Boolean {
        // An entry is usable only when it exists, holds an ad, and passes the AdInnerServer time
        // check below.
        if (!nativesCached.containsKey(adPosition)) {
            return false
        }
        if (nativesCached[adPosition]?.nativeAd == null) {
            return false
        }
        val loadedTime = nativesCached[adPosition]?.nativeLoadedTime ?: 0L
        // Same usability rule as interstitials: decided by AdInnerServer.isAmLoadInTime with
        // the load time and 4.
        return AdInnerServer.isAmLoadInTime(loadedTime, 4L)
    }

    class AmNativeBean {
        var nativeAd: UnifiedNativeAd? = null
        var nativeLoadedTime: Long = 0L
    }
}
