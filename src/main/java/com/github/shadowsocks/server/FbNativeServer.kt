/*
 * Loads Facebook Audience Network native ads per ad position and renders them into a
 * caller-supplied container using the fb_medium_template_view layout. prepare follows the same
 * sequence as the interstitial path: cached ad, then empty id, then load, storing the ad in
 * nativesCached only when it loads. show takes the cached ad out of the map right after
 * displayNativeAd binds it, so a later show for that position needs a new prepare. Click and
 * impression callbacks look up nativesShowListener by position when they fire, so they reach the
 * listener from the latest show.
 */
package com.github.shadowsocks.server

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.github.shadowsocks.utils.ActionServer
import proxy.vpn.network.safe.R
import java.util.HashMap

object FbNativeServer {

    private val nativesCached = HashMap<String, NativeAd>()
    /**
     * Never cleared, so an ad that has already left nativesCached after display still routes
     * clicks and impressions here.
     */
    private val nativesShowListener = HashMap<String, AdInnerServer.ShowListener>()

    fun prepare(
        context: Context, adPosition: String,
        adId: String,
        listener: AdInnerServer.LoadListener
    ) {
        ActionServer.report("FBNNA_PRE_$adPosition")
        if (isCached(adPosition)) {
            ActionServer.report("FBNNA_CACHED_$adPosition")
            listener.loaded()
            return
        }
        if (TextUtils.isEmpty(adId)) {
            ActionServer.report("FBNNA_PRE_ERR_$adPosition", "ERR_ID")
            listener.error("ERR_ID")
            return
        }
        ActionServer.report("FBNNA_PREST_$adPosition")
        val adLoader = NativeAd(context, adId)
        adLoader.loadAd(
            adLoader.buildLoadAdConfig()
                ?.withAdListener(object : NativeAdListener {
                    override fun onMediaDownloaded(ad: Ad?) {}

                    override fun onAdClicked(ad: Ad) {
                        ActionServer.report("FBNNA_CLICK_$adPosition")
                        nativesShowListener[adPosition]?.click()
                    }

                    override fun onError(ad: Ad, adError: AdError?) {
                        ActionServer.report(
                            "FBNNA_PRE_ERR_$adPosition",
                            adError?.errorMessage ?: "ERR_UNKNOWN"
                        )
                        // Nothing is stored on error, so isCached keeps its earlier result and the
                        // caller may call prepare again.
                        listener.error(adError?.errorMessage ?: "ERR_UNKNOWN")
                    }

                    override fun onAdLoaded(ad: Ad) {
                        ActionServer.report("FBNNA_PRE_SUC_$adPosition")
                        nativesCached[adPosition] = adLoader
                        listener.loaded()
                    }

                    override fun onLoggingImpression(ad: Ad) {
                        ActionServer.report("FBNNA_IMP_$adPosition")
                        nativesShowListener[adPosition]?.shown()
                    }
                })
                ?.build()
        )
    }

    fun show(
        adPosition: String,
        container: ViewGroup,
        listener: AdInnerServer.ShowListener
    ) {
        ActionServer.report("FBNNA_SHOW_$adPosition")
        // Stored before the cache check so the SHOW_ERR path also notifies this listener.
        nativesShowListener[adPosition] = listener
        if (!isCached(adPosition)) {
            ActionServer.report("FBNNA_SHOW_ERR_$adPosition")
            nativesShowListener[adPosition]?.showErr()
            return
        }
        ActionServer.report("FBNNA_SHOW_START_$adPosition")
        // isCached has just confirmed a non-null entry for this position.
        val nativeAd = nativesCached[adPosition]!!
        displayNativeAd(container, nativeAd)
        // Removed only after displayNativeAd returns. The ad stays bound to its view, but isCached
        // no longer reports it for this position.
        nativesCached.remove(adPosition)
    }

    private fun displayNativeAd(
        nativeAdContainer: ViewGroup,
        ad: NativeAd
    ) {
        // Clears any earlier view binding before this ad is registered with a new layout.
        ad.unregisterView()
        val inflater =
            nativeAdContainer.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val adView =
            inflater.inflate(R.layout.fb_medium_template_view, nativeAdContainer, false) as NativeAdLayout
        val adChoicesContainer =
            adView.findViewById<LinearLayout>(R.id.ad_choices_container)
        val adOptionsView =
            AdOptionsView(nativeAdContainer.context, ad, adView)
        // The choices container is cleared first so the AdOptionsView is its only child, at index
        // 0.
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)
        val nativeAdIcon = adView.findViewById<MediaView>(R.id.native_ad_icon)
        val nativeAdTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val nativeAdMedia = adView.findViewById<MediaView>(R.id.native_ad_media)
        val nativeAdSocialContext =
            adView.findViewById<TextView>(R.id.native_ad_social_context)
        val nativeAdBody = adView.findViewById<TextView>(R.id.native_ad_body)
        val sponsoredLabel =
            adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction =
            adView.findViewById<Button>(R.id.native_ad_call_to_action)
        nativeAdTitle.text = ad.advertiserName
        nativeAdBody.text = ad.adBodyText
        nativeAdSocialContext.text = ad.adSocialContext
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.visibility = if (ad.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = ad.adCallToAction
        sponsoredLabel.text = ad.sponsoredTranslation
        val clickableViews: MutableList<View> =
            java.util.ArrayList()
        // Only the title and the call-to-action button are passed as clickable views; the media
        // and icon views are handed to registerViewForInteraction as separate arguments.
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)
        ad.registerViewForInteraction(
            adView,
            nativeAdMedia,
            nativeAdIcon,
            clickableViews
        )
        // Any earlier content of the container, such as a previous ad, is removed before the new
        // view is added.
        nativeAdContainer.removeAllViews()
        nativeAdContainer.addView(adView)
    }

    fun isCached(adPosition: String): Boolean {
        return when {
            !nativesCached.containsKey(adPosition) -> {
                false
            }
            else -> {
                val ad = nativesCached[adPosition]
                // Same rule as the interstitial check: an absent key or an unloaded entry yields
                // false.
                ad != null && ad.isAdLoaded()
            }
        }
    }
}
