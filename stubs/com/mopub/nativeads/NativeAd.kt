// Stand-in for the MoPub SDK's NativeAd: a loaded test native ad; the ad service can't be had here.
package com.mopub.nativeads

import android.view.View
import com.mopub.common.MoPubStub

class NativeAd internal constructor(val moPubAdRenderer: MoPubStaticNativeAdRenderer) {
    private var listener: MoPubNativeEventListener? = null
    val isDestroyed = false

    fun setMoPubNativeEventListener(listener: MoPubNativeEventListener?) { this.listener = listener }

    // The prepared view counts as seen.
    fun prepare(view: View) = MoPubStub.post { listener?.onImpression(view) }

    fun renderAdView(view: View) = moPubAdRenderer.renderAdView(view)

    interface MoPubNativeEventListener {
        fun onImpression(view: View?)
        fun onClick(view: View?)
    }
}
