/*
 * Sends named analytics events to Flurry and TCAgent together. Optional details travel as a
 * "Value" entry, a "Message" entry or a caller-supplied map. googleReport is separate and sends
 * only to Firebase Analytics.
 */
package com.github.shadowsocks.utils

import android.os.Bundle
import com.flurry.android.FlurryAgent
import com.github.shadowsocks.Core
import com.google.firebase.analytics.FirebaseAnalytics
import com.tendcloud.tenddata.TCAgent

object ActionServer {
    fun report(action: String) {
        FlurryAgent.logEvent(action)
        TCAgent.onEvent(Core.app, action)
    }

    /**
     * Builds two maps with the same entries: Flurry takes String values, while TCAgent takes Any
     * values under the fixed "Label" label.
     */
    fun report(action: String, value: String) {
        val maps: HashMap<String, String> = HashMap()
        maps["Value"] = value
        FlurryAgent.logEvent(action, maps)
        val map: MutableMap<String, Any> = HashMap()
        map["Value"] = value
        TCAgent.onEvent(Core.app, action, "Label", map)
    }

    fun report(action: String, value: String, msg: String) {
        val maps: HashMap<String, String> = HashMap()
        maps["Value"] = value
        maps["Message"] = msg
        FlurryAgent.logEvent(action, maps)
        val map: MutableMap<String, Any> = HashMap()
        map["Value"] = value
        map["Message"] = msg
        TCAgent.onEvent(Core.app, action, "Label", map)
    }

    /**
     * Flurry gets the caller's map unchanged. The copy sent to TCAgent turns any null value into
     * "UNKNOWN".
     */
    fun report(action: String, values: HashMap<String, String>) {
        FlurryAgent.logEvent(action, values)
        val maps: MutableMap<String, Any> = HashMap()
        for (key in values.keys) {
            val value = values[key]
            maps[key] = value ?: "UNKNOWN"
        }
        TCAgent.onEvent(Core.app, action, "Label", maps)
    }

    /**
     * Unlike the report overloads, this reaches neither Flurry nor TCAgent.
     */
    fun googleReport(action: String, value: String) {
        val bundle = Bundle()
        bundle.putString("Value", value)
        FirebaseAnalytics.getInstance(Core.app).logEvent(action, bundle)
    }
}
