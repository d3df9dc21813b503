// Stand-in for the AdMob SDK's InterstitialAd: serves a plain test ad; the ad service can't be had here.
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) = AdMobStub.post {
        if (AdMobStub.fails(adUnitId)) adListener?.onAdFailedToLoad(AdMobStub.noFill()) else adListener?.onAdLoaded()
    }

    // Shown and at once closed by the user.
    fun show() = AdMobStub.post {
        adListener?.run { onAdOpened(); onAdImpression(); onAdClosed() }
    }
}
