// Stand-in for the MoPub SDK's MoPubRewardedAds: serves a plain test ad that pays its reward; the ad service can't be had here.
package com.mopub.mobileads

import com.mopub.common.MoPubReward
import com.mopub.common.MoPubStub

object MoPubRewardedAds {
    private var listener: MoPubRewardedAdListener? = null
    private val loaded = HashSet<String>()

    @JvmStatic
    fun setRewardedAdListener(listener: MoPubRewardedAdListener?) { this.listener = listener }

    @JvmStatic
    fun loadRewardedAd(adUnitId: String) = MoPubStub.post {
        if (MoPubStub.fails(adUnitId)) listener?.onRewardedAdLoadFailure(adUnitId, MoPubErrorCode.NO_FILL)
        else { loaded.add(adUnitId); listener?.onRewardedAdLoadSuccess(adUnitId) }
    }

    @JvmStatic
    fun hasRewardedAd(adUnitId: String) = adUnitId in loaded

    // Watched to the end, then closed; an ad is shown once.
    @JvmStatic
    fun showRewardedAd(adUnitId: String) {
        loaded.remove(adUnitId)
        MoPubStub.post {
            listener?.onRewardedAdStarted(adUnitId)
            listener?.onRewardedAdCompleted(setOf(adUnitId), MoPubReward("reward", 1))
            listener?.onRewardedAdClosed(adUnitId)
        }
    }
}
