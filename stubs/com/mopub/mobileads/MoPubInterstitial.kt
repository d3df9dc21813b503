// Stand-in for the MoPub SDK's MoPubInterstitial: serves a plain test ad; the ad service can't be had here.
package com.mopub.mobileads

import android.app.Activity
import com.mopub.common.MoPubStub

class MoPubInterstitial(activity: Activity, private var unitId: String) {
    private var listener: InterstitialAdListener? = null
    var isReady = false
        private set

    fun setAdUnitId(adUnitId: String) { unitId = adUnitId }

    fun setInterstitialAdListener(listener: InterstitialAdListener?) { this.listener = listener }

    fun load() = MoPubStub.post {
        if (MoPubStub.fails(unitId)) listener?.onInterstitialFailed(this, MoPubErrorCode.NO_FILL)
        else { isReady = true; listener?.onInterstitialLoaded(this) }
    }

    // Shown and at once closed by the user; an ad is shown once.
    fun show() {
        isReady = false
        MoPubStub.post {
            listener?.onInterstitialShown(this)
            listener?.onInterstitialDismissed(this)
        }
    }

    // Releases the ad: no more events, and it can't be shown.
    fun destroy() { listener = null; isReady = false }

    interface InterstitialAdListener {
        fun onInterstitialLoaded(interstitial: MoPubInterstitial)
        fun onInterstitialFailed(interstitial: MoPubInterstitial, errorCode: MoPubErrorCode?)
        fun onInterstitialShown(interstitial: MoPubInterstitial)
        fun onInterstitialClicked(interstitial: MoPubInterstitial)
        fun onInterstitialDismissed(interstitial: MoPubInterstitial)
    }
}
