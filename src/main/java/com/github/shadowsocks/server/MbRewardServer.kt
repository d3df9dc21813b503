/*
 * Wraps MoPub rewarded ads for the single ad unit AD_KEY, relying on MoPubRewardedAds to hold the
 * loaded ad instead of keeping a local cache. initMopub starts the SDK and, when it completes,
 * installs mRewardListener as the one listener through which all load and show results return.
 * prepare and showIfAvailable each store the caller's listener in a field, replacing any earlier
 * one, so results go to the most recent caller. isCached asks the SDK whether an ad is available
 * for AD_KEY.
 */
package com.github.shadowsocks.server

import android.app.Activity
import android.content.Context
import com.github.shadowsocks.utils.ActionServer
import com.mopub.common.MoPub
import com.mopub.common.MoPubReward
import com.mopub.common.SdkConfiguration
import com.mopub.common.logging.MoPubLog
import com.mopub.mobileads.MoPubErrorCode
import com.mopub.mobileads.MoPubRewardedAdListener
import com.mopub.mobileads.MoPubRewardedAds

object MbRewardServer {

    /**
     * This flag is set only inside the completion callback, so it turns true when the SDK reports
     * it has initialized, not when initializeSdk is called.
     */
    private var mMbInited = false
    /**
     * This field is replaced on each prepare call; the load success and failure callbacks go to
     * whichever listener it holds.
     */
    private var loadListener: AdInnerServer.LoadListener? = null
    private var rewardListener: AdInnerServer.RewardListener? = null

    fun initMopub(activity: Activity, mopubKey: String) {
        if (mMbInited) {
            return
        }
        MoPub.initializeSdk(activity, SdkConfiguration.Builder(mopubKey)
                .withLogLevel(MoPubLog.LogLevel.DEBUG)
                .build()) {
            mMbInited = true
            ActionServer.report("ACT_MOPUB_INITED")
            // The listener is registered in the completion callback, so rewarded-ad events reach
            // mRewardListener only after initialization has finished.
            MoPubRewardedAds.setRewardedAdListener(mRewardListener)
        }
    }

    fun prepare(context: Context, listener: AdInnerServer.LoadListener) {
        loadListener = listener
        ActionServer.report("MBRE_PRE")
        // If an ad is already available, prepare reports loaded immediately and skips the request.
        if (isCached()) {
            ActionServer.report("MBRE_CACHED")
            loadListener?.loaded()
            return
        }
        ActionServer.report("MBRE_PREST_")
        // The result comes back through onRewardedAdLoadSuccess or onRewardedAdLoadFailure to
        // loadListener.
        MoPubRewardedAds.loadRewardedAd(AD_KEY)
    }

    fun showIfAvailable(act: Activity, listener: AdInnerServer.RewardListener) {
        rewardListener = listener
        ActionServer.report("MBRE_SHOW")
        if (!isCached()) {
            ActionServer.report("MBRE_SHOW_ERR", "NO_CACHE")
            // No ad is requested here; the caller has to run prepare first.
            rewardListener?.showErr()
            return
        }
        ActionServer.report("MBRE_SHOW_START")
        MoPubRewardedAds.showRewardedAd(AD_KEY)
    }

    fun isCached(): Boolean {
        return MoPubRewardedAds.hasRewardedAd(AD_KEY)
    }

    private val mRewardListener = object : MoPubRewardedAdListener {
        override fun onRewardedAdLoadSuccess(adUnitId: String) {
            ActionServer.report("MBRE_LOADED")
            loadListener?.loaded()
        }

        override fun onRewardedAdLoadFailure(adUnitId: String, errorCode: MoPubErrorCode) {
            ActionServer.report("MBRE_LOADERR", errorCode.name)
            loadListener?.error(errorCode.name)
        }

        override fun onRewardedAdStarted(adUnitId: String) {
            ActionServer.report("MBRE_OPEN")
            rewardListener?.shown()
        }

        override fun onRewardedAdShowError(adUnitId: String, errorCode: MoPubErrorCode) {
            ActionServer.report("MBRE_SHOW_ERR", errorCode.name)
            rewardListener?.showErr()
        }

        // Clicks are neither reported nor forwarded.
        override fun onRewardedAdClicked(adUnitId: String) {
        }

        override fun onRewardedAdClosed(adUnitId: String) {
            rewardListener?.close()
        }

        // rewarded() fires on completion, separately from close(), which comes only from
        // onRewardedAdClosed.
        override fun onRewardedAdCompleted(adUnitIds: Set<String?>, reward: MoPubReward) {
            ActionServer.report("MBRE_REWARDED")
            rewardListener?.rewarded()
        }
    }

    /**
     * The same key is used to load, to show and to check for a cached ad.
     */
    private const val AD_KEY = "YOUR_MOPUB_REWARDED_AD_UNIT_ID"
}
