/*
 * Loads MoPub native ads for each ad position, keeps each loaded NativeAd until it is shown once,
 * and reports each step to ActionServer. prepare creates a MoPubNative request with a static
 * renderer bound to the mb_medium_template_view layout and asks for title, text, call-to-action,
 * main image, icon and star-rating assets. When an ad loads, prepare attaches an event listener to
 * it and caches it under the position. show registers the caller's ShowListener; if an ad is
 * cached, show renders it into the given container and drops it from the cache. Impressions and
 * clicks are forwarded to the listener registered for that position when they fire.
 */
package com.github.shadowsocks.server

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import com.github.shadowsocks.utils.ActionServer
import com.mopub.nativeads.MoPubNative
import com.mopub.nativeads.MoPubStaticNativeAdRenderer
import com.mopub.nativeads.NativeAd
import com.mopub.nativeads.NativeErrorCode
import com.mopub.nativeads.RequestParameters
import com.mopub.nativeads.ViewBinder
import java.util.EnumSet
import proxy.vpn.network.safe.R

object MbNativeServer {

    /**
     * Entries are removed as soon as show displays them, so each loaded ad is displayed at most
     * once.
     */
    private val nativesCached = HashMap<String, NativeAd>()
    private val nativesShowListener = HashMap<String, AdInnerServer.ShowListener>()

    fun prepare(context: Context, adPosition: String, adId: String, listener: AdInnerServer.LoadListener) {
        ActionServer.report("MBNNA_PRE_$adPosition")
        // Unlike the interstitial path, no Activity check is made; any Context is passed to
        // MoPubNative.
        if (isCached(adPosition)) {
            ActionServer.report("MBNNA_CACHED_$adPosition")
            listener.loaded()
            return
        }
        if (TextUtils.isEmpty(adId)) {
            ActionServer.report("MBNNA_PRE_ERR_$adPosition", "ERR_ID")
            listener.error("ERR_ID")
            return
        }
        ActionServer.report("MBNNA_PREST_$adPosition")
        val moPubNative = MoPubNative(context, adId, object : MoPubNative.MoPubNativeNetworkListener {
            override fun onNativeLoad(ad: NativeAd?) {
                // A load callback with a null ad is treated as a failure with ERR_UNKNOWN, and
                // nothing is cached.
                if (ad != null) {
                    ActionServer.report("MBNNA_PRE_SUC_$adPosition")
                    // This listener reads nativesShowListener at event time, so an impression
                    // after show reaches the listener that show registered, even though show has
                    // already removed the ad from the cache.
                    ad.setMoPubNativeEventListener(object : NativeAd.MoPubNativeEventListener {
                        override fun onImpression(v: View?) {
                            ActionServer.report("MBNNA_IMP_$adPosition")
                            nativesShowListener[adPosition]?.shown()
                        }

                        override fun onClick(v: View?) {
                            ActionServer.report("MBNNA_CLICK_$adPosition")
                            nativesShowListener[adPosition]?.click()
                        }

                    })
                    nativesCached[adPosition] = ad
                    listener.loaded()
                } else {
                    ActionServer.report("MBNNA_PRE_ERR_$adPosition", "ERR_UNKNOWN")
                    listener.error("ERR_UNKNOWN")
                }
            }

            override fun onNativeFail(code: NativeErrorCode?) {
                // A null error code becomes ERR_UNKNOWN for both the report and the listener.
                val s = code?.name ?: "ERR_UNKNOWN"
                ActionServer.report("MBNNA_PRE_ERR_$adPosition", s)
                listener.error(s)
            }

        })
        // The binder maps each ad asset to a view id in the layout, and the renderer built from it
        // inflates that layout in displayNativeAd.
        val viewBinder = ViewBinder.Builder(R.layout.mb_medium_template_view)
                .mainImageId(R.id.mb_media)
                .iconImageId(R.id.mb_icon)
                .titleId(R.id.mb_title)
                .textId(R.id.mb_body)
                .privacyInformationIconImageId(R.id.mb_privacy)
                .callToActionId(R.id.mb_callaction)
                .sponsoredTextId(R.id.mb_sponsored)
                .build()
        val moPubStaticNativeAdRenderer = MoPubStaticNativeAdRenderer(viewBinder)
        val requestParameters = RequestParameters.Builder()
                .desiredAssets(EnumSet.of(RequestParameters.NativeAdAsset.TITLE,
                        RequestParameters.NativeAdAsset.TEXT,
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                        RequestParameters.NativeAdAsset.MAIN_IMAGE,
                        RequestParameters.NativeAdAsset.ICON_IMAGE,
                        RequestParameters.NativeAdAsset.STAR_RATING))
                .build()
        // The renderer is registered before the request is made, and displayNativeAd later reaches
        // it through the loaded ad's moPubAdRenderer.
        moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer)
        moPubNative.makeRequest(requestParameters)
    }

    fun show(adPosition: String, container: ViewGroup, listener: AdInnerServer.ShowListener) {
        ActionServer.report("MBNNA_SHOW_$adPosition")
        nativesShowListener[adPosition] = listener
        if (!isCached(adPosition)) {
            ActionServer.report("MBNNA_SHOW_ERR_$adPosition")
            nativesShowListener[adPosition]?.showErr()
            return
        }
        ActionServer.report("MBNNA_SHOW_START_$adPosition")
        // Cannot be null here, since isCached has just returned true for this position.
        val nativeAd = nativesCached[adPosition]!!
        displayNativeAd(container, nativeAd)
        // After this removal, a second show for the same position takes the SHOW_ERR path until
        // prepare loads a new ad.
        nativesCached.remove(adPosition)
    }

    private fun displayNativeAd(container: ViewGroup, moPubNativeAd: NativeAd) {
        // createAdView inflates the bound layout, prepare attaches the ad to the view for
        // impression and click tracking, and renderAdView fills in the assets. The container is
        // then cleared so it holds only this ad.
        val adView = moPubNativeAd.moPubAdRenderer.createAdView(container.context, container)
        moPubNativeAd.prepare(adView)
        moPubNativeAd.renderAdView(adView)
        container.removeAllViews()
        container.addView(adView)
    }

    fun isCached(adPosition: String): Boolean {
        if (!nativesCached.containsKey(adPosition)) {
            return false
        }
        // A cached ad is usable only while it has not been destroyed
        return nativesCached[adPosition]?.let { !it.isDestroyed } ?: false
    }
}
