// Stand-in for the AdMob SDK's RewardedAd: serves a plain test ad that pays its reward; the ad service can't be had here.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdMobStub
import com.google.android.gms.ads.AdRequest

class RewardedAd(context: Context, private val adUnitId: String) {
    var isLoaded = false
        private set

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) = AdMobStub.post {
        if (AdMobStub.fails(adUnitId)) callback.onRewardedAdFailedToLoad(AdMobStub.noFill())
        else { isLoaded = true; callback.onRewardedAdLoaded() }
    }

    // Watched to the end, then closed; an ad is shown once.
    fun show(activity: Activity, callback: RewardedAdCallback) {
        isLoaded = false
        AdMobStub.post {
            callback.onRewardedAdOpened()
            callback.onUserEarnedReward(RewardItem("reward", 1))
            callback.onRewardedAdClosed()
        }
    }
}
