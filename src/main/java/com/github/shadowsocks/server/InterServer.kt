/*
 * Loads and shows ads for each ad position across three platform objects. prepare passes
 * AdInnerServer's request gate and the cache check, then startReqPolling walks the position's ad
 * list in order, moving to the next entry whenever a platform reports an error, until one loads or
 * the list runs out. inLoadings stops a position from loading twice at once, and inShowListeners
 * keeps the caller's listener. showIfAvailable gives the first cached platform a wrapper listener
 * that forwards events to the caller and refills the position after close or error.
 */
package com.github.shadowsocks.server

import android.app.Activity
import android.content.Context

import com.github.shadowsocks.utils.ActionServer

import java.util.HashMap
import java.util.HashSet

object InterServer {

    /**
     * Positions with a load chain in progress; added in prepare and removed when an ad loads or
     * the list is exhausted.
     */
    private val inLoadings: MutableSet<String> by lazy {
        HashSet<String>()
    }

    /**
     * Only the latest listener per position is kept, and the wrappers look it up when each event
     * fires, so a second showIfAvailable for the same position redirects events to the newer
     * caller.
     */
    private val inShowListeners: MutableMap<String, AdInnerServer.ShowListener> by lazy {
        HashMap<String, AdInnerServer.ShowListener>()
    }

    fun prepare(appContext: Context, adPosition: String) {
        // Only the application context is kept, so the load chain never holds an activity passed
        // in from showIfAvailable.
        val applicationContext = appContext.applicationContext
        // Reported before any gate, so every call is counted, including those that return early.
        ActionServer.report("INPRE_$adPosition")
        if (!AdInnerServer.canAdReq(applicationContext)) {
            return
        }
        if (isCached(adPosition)) {
            return
        }
        if (inLoadings.contains(adPosition)) {
            return
        }
        val adList = AdInnerServer.getAds(adPosition)
        if (adList == null || adList.size == 0) {
            return
        }
        inLoadings.add(adPosition)
        startReqPolling(applicationContext, 0, adList, adPosition)
    }

    /**
     * Tries ads[index] and, on error, recurses with index + 1. With three entries whose first two
     * fail, calls run with index 0, 1 and 2; if the third fails too, index 3 >= size clears the
     * position from inLoadings so a later prepare can retry.
     */
    internal fun startReqPolling(
        context: Context,
        index: Int,
        ads: List<AdInfo>,
        adPosition: String
    ) {
        if (index >= ads.size) {
            inLoadings.remove(adPosition)
            return
        }
        val listener = object : AdInnerServer.LoadListener {
            override fun loaded() {
                inLoadings.remove(adPosition)
            }

            override fun error(errMsg: String) {
                startReqPolling(context, index + 1, ads, adPosition)
            }
        }
        val adInfo = ads[index]
        // plat selects one of three platform objects by the values 0, 1 and 2; any other value is
        // reported as an error, which moves straight on to the next entry.
        when (adInfo.plat) {
            0 -> {
                AmInterServer.prepare(context, adPosition, adInfo.id, listener)
            }
            1 -> {
                FbInterServer.prepare(context, adPosition, adInfo.id, listener)
            }
            2 -> {
                MbInterServer.prepare(context, adPosition, adInfo.id, listener)
            }
            else -> listener.error("ERR_UNKNOWN_PLAT")
        }
    }

    fun showIfAvailable(
        activity: Activity,
        adPosition: String,
        listener: AdInnerServer.ShowListener
    ) {
        // Stored before the gates so that the error paths below also reach the caller through the
        // map.
        inShowListeners.put(adPosition, listener)
        if (!AdInnerServer.canAdShow(activity)) {
            inShowListeners.get(adPosition)?.showErr()
            return
        }
        // With nothing cached the caller gets showErr at once and a load starts, so a later call
        // can succeed.
        if (!isCached(adPosition)) {
            inShowListeners.get(adPosition)?.showErr()
            prepare(activity, adPosition)
            return
        }
        val tempListener = object : AdInnerServer.ShowListener {
            override fun shown() {
                inShowListeners.get(adPosition)?.shown()
            }

            override fun close() {
                inShowListeners.get(adPosition)?.close()
                // Reloading after close refills the position for the next show.
                prepare(activity, adPosition)
            }

            override fun showErr() {
                inShowListeners.get(adPosition)?.showErr()
                prepare(activity, adPosition)
            }

            override fun click() {
                inShowListeners.get(adPosition)?.click()
            }
        }
        // Platforms are checked in the same order as isCached.
        if (AmInterServer.isCached(adPosition)) {
            AmInterServer.show(adPosition, tempListener)
        } else if (FbInterServer.isCached(adPosition)) {
            FbInterServer.show(adPosition, tempListener)
        } else if (MbInterServer.isCached(adPosition)) {
            MbInterServer.show(adPosition, tempListener)
        } else {
            tempListener.showErr()
        }
    }

    fun isCached(adPosition: String): Boolean {
        return AmInterServer.isCached(adPosition)
                || FbInterServer.isCached(adPosition)
                || MbInterServer.isCached(adPosition)
    }
}
