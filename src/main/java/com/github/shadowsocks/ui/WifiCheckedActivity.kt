/*
 * Shows the last stored ping for the Europe, US and Asia regions, colours each region's row by how
 * slow it is, and requests a native ad into the page's ad slot. onCreate reports an entry event,
 * wires the close and recheck buttons, then fills the ping rows before the ad. The ping values
 * come only from the shared DataStore and are not measured here, so this screen shows whatever was
 * saved last. Recheck hands control back to WifiCheckActivity, and both buttons finish this
 * activity.
 */
package com.github.shadowsocks.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.server.AdInnerServer
import com.github.shadowsocks.server.NativeServer
import com.github.shadowsocks.utils.ActionServer
import proxy.vpn.network.safe.R

class WifiCheckedActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_wifi_checked)
        ActionServer.report("WIFI_RESULT_ENTER")

        findViewById<ImageView>(R.id.checked_close).setOnClickListener { closeWifiChecked() }
        findViewById<Button>(R.id.wifi_recheck).setOnClickListener { reCheck() }

        showWifiInfo()
        showAd()
    }

    @SuppressLint("SetTextI18n")
    private fun showWifiInfo() {
        // A region with no stored value reads as 50, so it shows "50ms" with the normal
        // background.
        val euroPing = DataStore.publicStore.getInt("lastEuroPing", 50)
        val usPing = DataStore.publicStore.getInt("lastUsPing", 50)
        val asiaPing = DataStore.publicStore.getInt("lastAsiaPing", 50)

        findViewById<TextView>(R.id.check_euro_info).text = "${euroPing}ms"
        findViewById<TextView>(R.id.check_us_info).text = "${usPing}ms"
        findViewById<TextView>(R.id.check_asia_info).text = "${asiaPing}ms"

        // Above 200 ms is shown as an error, above 100 ms as a warning
        when {
            // The tests use strict greater-than in top-down order: 201 gives the error style, 200
            // or 150 gives the warn style, and 100 gives the normal style.
            euroPing > 200 -> findViewById<LinearLayout>(R.id.checked_euro).background = ResourcesCompat.getDrawable(resources, R.drawable.bg_checked_error, null)
            euroPing > 100 -> findViewById<LinearLayout>(R.id.checked_euro).background = ResourcesCompat.getDrawable(resources, R.drawable.bg_checked_warn, null)
            else -> findViewById<LinearLayout>(R.id.checked_euro).background = ResourcesCompat.getDrawable(resources, R.drawable.bg_checked_normal, null)
        }

        when {
            usPing > 200 -> findViewById<LinearLayout>(R.id.checked_us).background = ResourcesCompat.getDrawable(resources, R.drawable.bg_checked_error, null)
            usPing > 100 -> findViewById<LinearLayout>(R.id.checked_us).background = ResourcesCompat.getDrawable(resources, R.drawable.bg_checked_warn, null)
            else -> findViewById<LinearLayout>(R.id.checked_us).background = ResourcesCompat.getDrawable(resources, R.drawable.bg_checked_normal, null)
        }

        when {
            asiaPing > 200 -> findViewById<LinearLayout>(R.id.checked_asia).background = ResourcesCompat.getDrawable(resources, R.drawable.bg_checked_error, null)
            asiaPing > 100 -> findViewById<LinearLayout>(R.id.checked_asia).background = ResourcesCompat.getDrawable(resources, R.drawable.bg_checked_warn, null)
            else -> findViewById<LinearLayout>(R.id.checked_asia).background = ResourcesCompat.getDrawable(resources, R.drawable.bg_checked_normal, null)
        }
    }

    /**
     * The "CHECK_BAN" key and the RelativeLayout slot go to NativeServer, which decides whether to
     * show an ad. The show event is reported before that call, whatever the outcome.
     */
    private fun showAd() {
        ActionServer.report("WIFI_CHECKED_ADSHOW")
        // All four listener callbacks are empty, so nothing on this page changes whether the ad
        // shows, fails, is clicked or is closed.
        NativeServer.showIfAvailable(this, "CHECK_BAN", findViewById<RelativeLayout>(R.id.checked_ad), object : AdInnerServer.ShowListener {
            override fun shown() {}
            override fun click() {}
            override fun close() {}
            override fun showErr() {}
        })
    }

    /**
     * Starts WifiCheckActivity with the argument 1 and then finishes this one, so returning from
     * the recheck does not land back on stale results.
     */
    private fun reCheck() {
        WifiCheckActivity.goWifiCheck(this, 1)
        finish()
    }

    private fun closeWifiChecked() {
        finish()
    }

}
