/*
 * Loads per-position ad lists from a bundled JSON asset, stores the advertising ID, and decides
 * whether ads may be requested or shown. Daily click, show and request counters live in
 * DataStore.publicStore, each paired with a day string. The add methods update the counters and
 * canAmShow reads them, so every event must be counted for the caps to hold. canAdReq and
 * canAdShow add checks for paid state, screen state and whether the app is in use. init must run
 * before getAds returns anything.
 */
package com.github.shadowsocks.server

import android.app.Activity
import android.content.Context

import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.ActionServer
import com.github.shadowsocks.utils.CommonUnit
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.gson.Gson

import java.io.IOException
import java.util.Date
import java.util.Scanner

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object AdInnerServer {
    /**
     * Stays null until init parses the asset, and stays null if the asset is missing or empty or
     * parsing throws.
     */
    private var adConfig : AdList? = null

    fun init(context: Context) {
        try {
            //读配置
            val inputStream = context.assets.open("adinfo.json")
            // With the "\\A" delimiter the Scanner returns the whole stream as one token, and an
            // empty file gives no token, so result is null.
            val scanner = Scanner(inputStream, "UTF-8").useDelimiter("\\A")
            val result = if (scanner.hasNext()) scanner.next() else null
            inputStream.close()
            if (result != null) {
                adConfig = Gson().fromJson(result, AdList::class.java)
            }

            //获取gaid
            GlobalScope.launch {
                try {
                    val adInfo: AdvertisingIdClient.Info =
                        AdvertisingIdClient.getAdvertisingIdInfo(context)
                    val id: String? = adInfo.id
                    // The id can be null, and readers of "gaid" fall back to "UNKNOWN".
                    DataStore.publicStore.putString("gaid", id)
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesRepairableException) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getAmRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * True while fewer than the given hours have passed since loadTime; 4 hours give a
     * 14,400,000 ms window.
     */
    fun isAmLoadInTime(loadTime: Long, hours: Long): Boolean {
        return Date().time  - loadTime < hours*3600*1000
    }

    fun getAds(position: String): List<AdInfo>? {
        // Returns null when no config is loaded or the position key is absent.
        return adConfig?.configs?.get(position)
    }

    /**
     * A counter blocks only when its stored day equals today and its count exceeds the cap, so a
     * new day lifts all caps. For example, 6 clicks stored today gives 6 > 5 and returns false.
     */
    fun canAmShow(): Boolean {
        val lastAmClickDay = DataStore.publicStore.getString("lastAmClickDay")
        val lastAmClickNum = DataStore.publicStore.getInt("lastAmClickNum", 0)
        val lastAmShowDay = DataStore.publicStore.getString("lastAmShowDay")
        val lastAmShowNum = DataStore.publicStore.getInt("lastAmShowNum", 0)
        val lastAmReqDay = DataStore.publicStore.getString("lastAmReqDay")
        val lastAmReqNum = DataStore.publicStore.getInt("lastAmReqNum", 0)

        val dayStr = CommonUnit.DAY_FORMAT.format(Date().time)

        if (dayStr == lastAmClickDay && lastAmClickNum > 5) {
            return false
        }
        if (dayStr == lastAmShowDay && lastAmShowNum > 10) {
            return false
        }
        if (dayStr == lastAmReqDay && lastAmReqNum > 20) {
            return false
        }
        return true
    }

    fun addAmClick() {
        val lastAmClickDay = DataStore.publicStore.getString("lastAmClickDay")
        val lastAmClickNum = DataStore.publicStore.getInt("lastAmClickNum", 0)
        val gaid = DataStore.publicStore.getString("gaid") ?: "UNKNOWN"
        val dayStr = CommonUnit.DAY_FORMAT.format(Date().time)
        // The overflow check uses the count from before this click, so the report first fires on
        // the 7th click of the day and repeats on every later click.
        if (dayStr == lastAmClickDay) {
            DataStore.publicStore.putInt("lastAmClickNum", lastAmClickNum + 1)
            if (lastAmClickNum > 5) {
                ActionServer.report("AM_CLICK_OVER", gaid)
                ActionServer.googleReport("AM_CLICK_OVER", gaid)
            }
        } else {
            // On a new day, or when no day is stored, the count restarts at 1 for this event.
            DataStore.publicStore.putInt("lastAmClickNum", 1)
            DataStore.publicStore.putString("lastAmClickDay", dayStr)
        }
    }
    fun addAmShow() {
        val lastAmShowDay = DataStore.publicStore.getString("lastAmShowDay")
        val lastAmShowNum = DataStore.publicStore.getInt("lastAmShowNum", 0)
        val gaid = DataStore.publicStore.getString("gaid") ?: "UNKNOWN"
        val dayStr = CommonUnit.DAY_FORMAT.format(Date().time)
        if (dayStr == lastAmShowDay) {
            DataStore.publicStore.putInt("lastAmShowNum", lastAmShowNum + 1)
            // The check uses the count from before this show, so reporting starts with the 12th
            // show of the day.
            if (lastAmShowNum > 10) {
                ActionServer.report("AM_SHOW_OVER", gaid)
                ActionServer.googleReport("AM_SHOW_OVER", gaid)
            }
        } else {
            DataStore.publicStore.putInt("lastAmShowNum", 1)
            DataStore.publicStore.putString("lastAmShowDay", dayStr)
        }
    }
    fun addAmReq() {
        val lastAmReqDay = DataStore.publicStore.getString("lastAmReqDay")
        val lastAmReqNum = DataStore.publicStore.getInt("lastAmReqNum", 0)
        val gaid = DataStore.publicStore.getString("gaid") ?: "UNKNOWN"
        val dayStr = CommonUnit.DAY_FORMAT.format(Date().time)
        if (dayStr == lastAmReqDay) {
            DataStore.publicStore.putInt("lastAmReqNum", lastAmReqNum + 1)
            // The check uses the count from before this request, so reporting starts with the 22nd
            // request of the day.
            if (lastAmReqNum > 20) {
                ActionServer.report("AM_REQ_OVER", gaid)
                ActionServer.googleReport("AM_REQ_OVER", gaid)
            }
        } else {
            DataStore.publicStore.putInt("lastAmReqNum", 1)
            DataStore.publicStore.putString("lastAmReqDay", dayStr)
        }
    }

    /**
     * Callback for the outcome of an ad load, with error carrying a message.
     */
    interface LoadListener {
        fun loaded()
        fun error(msg: String)
    }

    /**
     * Requests are refused for paid users, when isScreenOff is true, or when the app is not in
     * use.
     */
    fun canAdReq(context: Context): Boolean {
        //是否以付费用户
        if (PayServer.isPaid()) {
            return false
        }

        if (SelfServer.isScreenOff(context)) {
            return false
        }

        // The in-use check comes last, after the cheaper paid and screen checks.
        val appOpenManager = AppOpenManager.getInstance()
        if (!appOpenManager.isInApp()) {
            return false
        }
        return true
    }

    fun canAdShow(activity: Activity): Boolean {
        //是否以付费用户
        if (PayServer.isPaid()) {
            return false
        }

        if (SelfServer.isScreenOff(activity)) {
            return false
        }
        //activity是否有效
        if (activity.isDestroyed() || activity.isFinishing()) {
            return false
        }
        val appOpenManager = AppOpenManager.getInstance()
        if (!appOpenManager.isInApp()) {
            return false
        }
        return true
    }

    /**
     * Callback for a shown ad, reporting display, display failure, closing and clicks.
     */
    interface ShowListener {
        fun shown()
        fun showErr()
        fun close()
        fun click()
    }

    /**
     * Like ShowListener, but reports a granted reward in place of a click.
     */
    interface RewardListener {
        fun shown()
        fun showErr()
        fun close()
        fun rewarded()
    }
}
