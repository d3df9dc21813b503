/*
 * Loads and shows native ads for a named ad position, drawing on three ad providers. prepare
 * reports the request, checks the gates and whether a load is already cached or running, and then
 * startReqPolling tries the configured ads one at a time until one loads or the list runs out.
 * naLoadings marks positions with a load in flight and is cleared on either outcome.
 * showIfAvailable keeps the caller's listener for each position and shows from the first provider
 * with a cached ad. Its wrapper listener starts a fresh prepare after close or error, so the next
 * ad is already loading.
 */
package com.github.shadowsocks.server

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import com.github.shadowsocks.utils.ActionServer

object NativeServer {
    /**
     * An entry is added in prepare and removed when a load succeeds or when every configured ad
     * has failed.
     */
    private val naLoadings = hashSetOf<String>()                 // 避免重复加载
    /**
     * Only the latest listener per position is kept, and the wrappers look it up when an event
     * fires, so a later showIfAvailable call redirects the events of an earlier show.
     */
    private val naShowListeners = hashMapOf<String, AdInnerServer.ShowListener>()

    fun prepare(appContext: Context, adPosition: String) {
        // Providers and load listeners get the application context rather than the caller's
        // activity.
        val context = appContext.applicationContext
        // The report comes before any gate, so every call is counted even when no request follows.
        ActionServer.report("NATIVE_${adPosition}")
        if (!AdInnerServer.canAdReq(context)) return
        if (isCached(adPosition)) return
        if (naLoadings.contains(adPosition)) return

        val ads = AdInnerServer.getAds(adPosition)
        if (null == ads || ads.isEmpty()) return
        naLoadings.add(adPosition)

        startReqPolling(context, 0, ads, adPosition)
    }

    /**
     * Recurses through error callbacks: with ads [plat 1, plat 0], a failure of the first moves to
     * index 1, and if that fails too, index 2 >= size clears the loading flag.
     */
    private fun startReqPolling(context: Context, index: Int, ads: List<AdInfo>, adPosition: String) {
        if (index >= ads.size) {
            naLoadings.remove(adPosition)
            return
        }
        val adInfo = ads[index]
        val listener = object : AdInnerServer.LoadListener {
            override fun loaded() {
                naLoadings.remove(adPosition)
            }

            override fun error(errMsg: String) {
                startReqPolling(context, index + 1, ads, adPosition)
            }
        }
        when (adInfo.plat) {
            0 -> {
                AmNativeServer.prepare(context, adPosition, adInfo.id, listener)
            }
            1 -> {
                FbNativeServer.prepare(context, adPosition, adInfo.id, listener)
            }
            2 -> {
                MbNativeServer.prepare(context, adPosition, adInfo.id, listener)
            }
            else -> {
                // An unknown plat counts as a failure, so polling moves on to the next entry.
                listener.error("ERR_UNKNOWN_PLAT")
            }

        }
    }

    fun showIfAvailable(activity: Activity, adPosition: String, container: ViewGroup, listener: AdInnerServer.ShowListener) {
        naShowListeners[adPosition] = listener
        if (!AdInnerServer.canAdShow(activity)) {
            naShowListeners[adPosition]?.showErr()
            return
        }

        //无可用的广告则再次尝试加载，方便下次显示
        if (!isCached(adPosition)) {
            naShowListeners[adPosition]?.showErr()
            prepare(activity, adPosition)
            return
        }

        // Forwards each event to whichever listener is registered for the position when the event
        // fires.
        val tempListener = object : AdInnerServer.ShowListener {
            override fun shown() {
                naShowListeners[adPosition]?.shown()
            }

            override fun close() {
                naShowListeners[adPosition]?.close()
                prepare(activity, adPosition)
            }

            override fun showErr() {
                naShowListeners[adPosition]?.showErr()
                prepare(activity, adPosition)
            }

            override fun click() {
                naShowListeners[adPosition]?.click()
            }

        }
        when {
            AmNativeServer.isCached(adPosition) -> {
                AmNativeServer.show(adPosition, container, tempListener)
            }
            FbNativeServer.isCached(adPosition) -> {
                FbNativeServer.show(adPosition, container, tempListener)
            }
            MbNativeServer.isCached(adPosition) -> {
                MbNativeServer.show(adPosition, container, tempListener)
            }
            else -> {
                tempListener.showErr()
            }
        }
    }

    /**
     * True if any of the three providers holds a loaded ad for this position.
     */
    fun isCached(adPosition: String) = AmNativeServer.isCached(adPosition) || FbNativeServer.isCached(adPosition) || MbNativeServer.isCached(adPosition)
}
