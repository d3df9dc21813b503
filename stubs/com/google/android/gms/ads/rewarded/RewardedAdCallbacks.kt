// Stand-in for the AdMob SDK's rewarded-ad callbacks and RewardItem; the ad service can't be had here.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(error: LoadAdError) {}
}

abstract class RewardedAdCallback {
    abstract fun onUserEarnedReward(reward: RewardItem)
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    open fun onRewardedAdFailedToShow(error: AdError?) {}
}

class RewardItem(val type: String, val amount: Int)
