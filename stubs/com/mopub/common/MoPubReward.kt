// Stand-in for the MoPub SDK's MoPubReward: what a rewarded ad pays; the ad service can't be had here.
package com.mopub.common

class MoPubReward(val label: String, val amount: Int)
