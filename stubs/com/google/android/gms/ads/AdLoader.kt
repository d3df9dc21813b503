// Stand-in for the AdMob SDK's AdLoader: loads a plain test native ad; the ad service can't be had here.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AdLoader private constructor(private val builder: Builder) {
    fun loadAd(request: AdRequest) = AdMobStub.post {
        if (AdMobStub.fails(builder.adUnitId)) builder.listener?.onAdFailedToLoad(AdMobStub.noFill())
        else builder.onLoaded?.onUnifiedNativeAdLoaded(UnifiedNativeAd(builder.listener))
    }

    class Builder(context: Context, internal val adUnitId: String) {
        internal var onLoaded: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        internal var listener: AdListener? = null

        fun forUnifiedNativeAd(onLoaded: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) = apply { this.onLoaded = onLoaded }
        fun withAdListener(listener: AdListener) = apply { this.listener = listener }
        /**
         * The options are ignored here, unlike the SDK, which applies them to the loaded ads.
         */
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(this)
    }
}
