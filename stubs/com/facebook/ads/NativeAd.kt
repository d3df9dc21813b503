// Stand-in for the Audience Network SDK's NativeAd: serves a plain test ad's assets; the ad service can't be had here.
package com.facebook.ads

import android.content.Context
import android.view.View

class NativeAd(context: Context, private val placementId: String) : Ad {
    private var listener: NativeAdListener? = null
    private var loaded = false

    /**
     * These assets and hasCallToAction are fixed and present even before or without a load, unlike
     * the SDK, where they come from the served ad.
     */
    val advertiserName: String = "Test Ad"
    val adBodyText: String = "This is a test ad."
    val adSocialContext: String? = null
    val adCallToAction: String = "Open"
    val sponsoredTranslation: String = "Sponsored"

    fun hasCallToAction() = true

    fun buildLoadAdConfig() = LoadAdConfig()

    fun loadAd(config: LoadAdConfig?) {
        listener = config?.listener
        FacebookAdsStub.post {
            if (FacebookAdsStub.fails(placementId)) listener?.onError(this, FacebookAdsStub.noFill())
            else { loaded = true; listener?.onAdLoaded(this) }
        }
    }

    fun isAdLoaded() = loaded

    fun unregisterView() {}

    // The registered view counts as seen.
    fun registerViewForInteraction(view: View, mediaView: MediaView?, adIcon: MediaView?, clickableViews: List<View>?) {
        FacebookAdsStub.post { listener?.onLoggingImpression(this) }
    }

    class LoadAdConfig internal constructor() {
        internal var listener: NativeAdListener? = null

        fun withAdListener(listener: NativeAdListener) = apply { this.listener = listener }
        fun build() = this
    }
}
