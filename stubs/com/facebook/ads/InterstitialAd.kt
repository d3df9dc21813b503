// Stand-in for the Audience Network SDK's InterstitialAd: serves a plain test ad; the ad service can't be had here.
package com.facebook.ads

import android.content.Context

class InterstitialAd(context: Context, private val placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    private var loaded = false

    fun buildLoadAdConfig() = LoadAdConfig()

    fun loadAd(config: LoadAdConfig?) {
        listener = config?.listener
        FacebookAdsStub.post {
            if (FacebookAdsStub.fails(placementId)) listener?.onError(this, FacebookAdsStub.noFill())
            else { loaded = true; listener?.onAdLoaded(this) }
        }
    }

    fun isAdLoaded() = loaded

    // Shown and at once closed by the user; an ad is shown once.
    fun show() {
        loaded = false
        FacebookAdsStub.post {
            listener?.onInterstitialDisplayed(this)
            listener?.onLoggingImpression(this)
            listener?.onInterstitialDismissed(this)
        }
    }

    // Releases the ad: no more events, and it can't be shown.
    fun destroy() { listener = null; loaded = false }

    class LoadAdConfig internal constructor() {
        internal var listener: InterstitialAdListener? = null

        fun withAdListener(listener: InterstitialAdListener) = apply { this.listener = listener }
        fun withCacheFlags(flags: Set<CacheFlag>) = this
        fun build() = this
    }
}
