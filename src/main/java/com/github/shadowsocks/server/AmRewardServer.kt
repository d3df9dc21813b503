/*
 * Loads and shows one AdMob rewarded ad, kept in a single shared slot, and logs each step through
 * ActionServer.report. prepare does one of three things: it reports a cached ad at once, refuses
 * when AdInnerServer.canAmShow is false, or starts a load whose success fills mRewardAd and
 * loadedTime. showIfAvailable then plays that ad only if isCached still holds. Listener fields are
 * overwritten on each call, so SDK callbacks reach the listener from the latest prepare or
 * showIfAvailable, not the one that started the load or show.
 */
package com.github.shadowsocks.server

import android.app.Activity
import android.content.Context
import com.github.shadowsocks.utils.ActionServer
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.Date

object AmRewardServer {

    private var mRewardAd: RewardedAd? = null
    /**
     * Replaced by every prepare call, so a load still in flight reports to whichever listener was
     * set last.
     */
    private var loadListener: AdInnerServer.LoadListener? = null
    private var rewardListener: AdInnerServer.RewardListener? = null
    /**
     * Epoch milliseconds of the last successful load; it stays 0 until a load succeeds.
     */
    private var loadedTime = 0L

    fun prepare(context: Context, listener: AdInnerServer.LoadListener) {
        loadListener = listener
        ActionServer.report(AD_REWARD_PRE)
        // A cached ad returns here before the lock check, so an ad loaded earlier is still
        // reported ready even when canAmShow would now refuse.
        if (isCached()) {
            ActionServer.report(AD_REWARD_PRE_CACHED)
            loadListener?.loaded()
            return
        }
        if (!AdInnerServer.canAmShow()) {
            ActionServer.report(AD_REWARD_PRE_ERR, "ERR_LOCKED")
            loadListener?.error("ERR_LOCKED")
            return
        }
        ActionServer.report(AD_REWARD_PRE_ST)
        val ad = RewardedAd(context, "ca-app-pub-0000000000000000/0000000000")
        ad.loadAd(AdInnerServer.getAmRequest(), object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                ActionServer.report(AD_REWARD_PRE_SUC)
                mRewardAd = ad
                // This time feeds isAmLoadInTime in isCached, which decides whether the
                // cached ad still counts.
                loadedTime = Date().time
                loadListener?.loaded()
            }

            // A failed load leaves any earlier mRewardAd and loadedTime untouched.
            override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                ActionServer.report(AD_REWARD_PRE_ERR, adError.message)
                loadListener?.error(adError.message)
            }
        })
    }

    /**
     * These are event names passed to ActionServer.report. PRE_ERR covers both the lock refusal
     * and SDK load failures, and SHOW_ERR covers both a missing cache and a failed show; the
     * second argument tells each pair apart.
     */
    private const val AD_REWARD_PRE = "AMRE_PRE"
    private const val AD_REWARD_PRE_ST = "AMRE_PREST_"
    private const val AD_REWARD_PRE_ERR = "AMRE_LOADERR"
    private const val AD_REWARD_PRE_SUC = "AMRE_LOADED"
    private const val AD_REWARD_PRE_CACHED = "AMRE_CACHED"
    private const val AD_REWARD_SHOW = "AMRE_SHOW"
    private const val AD_REWARD_SHOW_ERR = "AMRE_SHOW_ERR"
    private const val AD_REWARD_SHOW_ST = "AMRE_SHOW_START"
    private const val AD_REWARD_REWARDED = "AMRE_REWARDED"
    private const val AD_REWARD_OPEN = "AMRE_OPEN"


    fun showIfAvailable(act: Activity, listener: AdInnerServer.RewardListener) {
        // Set before the cache check so the NO_CACHE path also notifies this listener.
        rewardListener = listener
        ActionServer.report(AD_REWARD_SHOW)
        if (!isCached()) {
            ActionServer.report(AD_REWARD_SHOW_ERR, "NO_CACHE")
            rewardListener?.showErr()
            return
        }
        ActionServer.report(AD_REWARD_SHOW_ST)
        // isCached has just confirmed mRewardAd is non-null and loaded, so this call always
        // reaches show.
        mRewardAd?.show(act, object : RewardedAdCallback() {
            override fun onUserEarnedReward(reward: RewardItem) {
                ActionServer.report(AD_REWARD_REWARDED)
                rewardListener?.rewarded()
            }

            override fun onRewardedAdClosed() {
                super.onRewardedAdClosed()
                rewardListener?.close()
            }

            override fun onRewardedAdOpened() {
                super.onRewardedAdOpened()
                ActionServer.report(AD_REWARD_OPEN)
                rewardListener?.shown()
            }

            override fun onRewardedAdFailedToShow(e: AdError?) {
                super.onRewardedAdFailedToShow(e)
                // A null AdError is logged as ERR_UNKNOWN; the listener gets showErr either way.
                ActionServer.report(AD_REWARD_SHOW_ERR, e?.message ?: "ERR_UNKNOWN")
                rewardListener?.showErr()
            }
        })
    }

    fun isCached(): Boolean {
        // All three must hold: an ad exists, the SDK reports it loaded, and
        // isAmLoadInTime(loadedTime, 4) accepts the load time.
        return mRewardAd != null && mRewardAd!!.isLoaded && AdInnerServer.isAmLoadInTime(loadedTime, 4)
    }
}
