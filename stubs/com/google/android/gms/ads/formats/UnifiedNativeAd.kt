// Stand-in for the AdMob SDK's UnifiedNativeAd: the plain test ad's assets; the ad service can't be had here.
package com.google.android.gms.ads.formats

import android.graphics.drawable.Drawable
import com.google.android.gms.ads.AdListener

class UnifiedNativeAd internal constructor(internal val listener: AdListener?) {
    val headline: String = "Test Ad"
    val body: String = "This is a test ad."
    val callToAction: String = "Open"
    val icon: Image? = null

    class Image(val drawable: Drawable?)

    fun interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(ad: UnifiedNativeAd)
    }
}
