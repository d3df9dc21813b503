/*
 * Loads and shows rewarded ads from two sources, trying AmRewardServer first and falling back to
 * MbRewardServer when that load reports an error. One isLoading flag keeps overlapping prepare
 * calls from starting a second load. Paid users skip both loading and showing. showIfAvailable
 * wraps the caller's listener so that a close or a show error starts prepare again, so an ad is
 * loading for the next request.
 */
package com.github.shadowsocks.server

import android.app.Activity

import com.github.shadowsocks.utils.ActionServer

object RewardServer {
    private var isLoading = false
    private var rewardListener: AdInnerServer.RewardListener? = null

    fun prepare(activity: Activity) {
        ActionServer.report("REPRE")
        if (PayServer.isPaid()) return
        if (isCached()) return
        // The flag stays true through the fallback to MbRewardServer, so a prepare call made
        // during that second load also returns early.
        if (isLoading) return
        isLoading = true
        AmRewardServer.prepare(activity, object : AdInnerServer.LoadListener {
            override fun loaded() {
                isLoading = false
            }

            override fun error(errMsg: String) {
                preMopub(activity)
            }
        })
    }

    private fun preMopub(activity: Activity) {
        MbRewardServer.prepare(activity, object : AdInnerServer.LoadListener {
            override fun loaded() {
                isLoading = false
            }

            override fun error(errMsg: String) {
                isLoading = false
            }
        })
    }

    fun showIfAvailable(act: Activity, listener: AdInnerServer.RewardListener) {
        // The listener is kept in the object and read when each callback fires, so a later call
        // redirects the callbacks of an ad that is already showing.
        rewardListener = listener
        if (PayServer.isPaid()) {
            rewardListener?.showErr()
            return
        }
        // With no ad ready, the caller hears of the failure at once and a load starts for a later
        // attempt.
        if (!isCached()) {
            rewardListener?.showErr()
            prepare(act)
            return
        }
        val tempRewardListener = object : AdInnerServer.RewardListener {
            override fun shown() {
                rewardListener?.shown()
            }

            override fun close() {
                rewardListener?.close()
                prepare(act)
            }

            override fun showErr() {
                rewardListener?.showErr()
                prepare(act)
            }

            override fun rewarded() {
                rewardListener?.rewarded()
            }
        }
        // AmRewardServer wins when both sources have an ad cached.
        if (AmRewardServer.isCached()) {
            AmRewardServer.showIfAvailable(act, tempRewardListener)
        } else if (MbRewardServer.isCached()) {
            MbRewardServer.showIfAvailable(act, tempRewardListener)
        } else {
            tempRewardListener.showErr()
        }
    }

    private fun isCached() =
        AmRewardServer.isCached() || MbRewardServer.isCached()
}
