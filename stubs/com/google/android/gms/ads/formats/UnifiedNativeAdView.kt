// Stand-in for the AdMob SDK's UnifiedNativeAdView: a plain layout root holding the ad's views; the ad service can't be had here.
package com.google.android.gms.ads.formats

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdMobStub

class UnifiedNativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var mediaView: MediaView? = null
    var iconView: View? = null
    var callToActionView: View? = null

    // The bound ad counts as seen.
    fun setNativeAd(ad: UnifiedNativeAd) {
        AdMobStub.post { ad.listener?.onAdImpression() }
    }
}
