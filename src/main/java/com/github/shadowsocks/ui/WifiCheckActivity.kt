/*
 * Runs a timed series of status messages, most of which start a NetServer scan, then shows an
 * interstitial ad if one is available and moves on to WifiCheckedActivity. The steps are chained
 * with delayed posts on one main-thread Handler: the connection scan, the US, Europe and Asia host
 * scans, a signal step that records the current network as checked, and a safety step. The whole
 * chain takes about nine seconds from onCreate to the end. onDestroy clears every pending step,
 * and the result step waits in mCheckedPending until onResume when the app is not in front.
 */
package com.github.shadowsocks.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.server.AdInnerServer
import com.github.shadowsocks.server.AppOpenManager
import com.github.shadowsocks.server.InterServer
import com.github.shadowsocks.server.NativeServer
import com.github.shadowsocks.server.NetServer
import com.github.shadowsocks.utils.ActionServer
import com.opensource.svgaplayer.SVGADrawable
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import proxy.vpn.network.safe.R

class WifiCheckActivity : AppCompatActivity() {
    private val mHandler = Handler(Looper.getMainLooper())
    private val URL_EURO = "www.umweltbundesamt.de"
    private val URL_US = "www.usa.gov"
    private val URL_ASIA = "www.incometaxindia.gov.in"
    // Set when the chain ends while the app is in the background; onResume then goes on from there.
    private var mCheckedPending = false

    companion object {
        /**
         * This starts the screen from any Context and passes the caller's origin code as the
         * WIFI_FROM extra.
         */
        fun goWifiCheck(context: Context, from: Int) {
            val intent = Intent(context, WifiCheckActivity::class.java)
            intent.putExtra("WIFI_FROM", from)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_wifi_check)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This dismisses the notification with this id when the check screen opens.
        manager.cancel(4002)
        ActionServer.report("WIFI_ENTER")
        checkConnection()
        // The interstitial preloaded here under CHECK_INTER is the one goCheckedPrepare tries to
        // show under the same key, about nine seconds later.
        prepareAd()
    }

    override fun onResume() {
        super.onResume()
        if (mCheckedPending) {
            mCheckedPending = false
            goCheckedPrepare()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending step posted on this handler, so no step runs after
        // onDestroy.
        mHandler.removeCallbacksAndMessages(null)
    }

    private fun checkConnection() {
        ActionServer.report("WIFI_START")
        val parser = SVGAParser(this)
        // Decoding is asynchronous, and the animation starts only when parsing completes. A failed
        // parse leaves the view empty while the text steps carry on.
        parser.decodeFromAssets("animconnecting.svga", object : SVGAParser.ParseCompletion {
            override fun onComplete(videoItem: SVGAVideoEntity) {
                findViewById<SVGAImageView>(R.id.wifi_check_anim).loops = -1
                findViewById<SVGAImageView>(R.id.wifi_check_anim).setImageDrawable(
                    SVGADrawable(videoItem))
                findViewById<SVGAImageView>(R.id.wifi_check_anim).startAnimation()
            }

            override fun onError() {

            }

        })
        findViewById<TextView>(R.id.net_check_info).setText(R.string.check_info_connection)
        // This is the first step: a scan with no arguments, followed by the US step after 1 s.
        NetServer.scanConnection()
        mHandler.postDelayed(
            object : Runnable {
                override fun run() {
                    checkUsPing()
                }
            }, 1000
        )
    }

    private fun checkUsPing() {
        findViewById<TextView>(R.id.net_check_info).setText(R.string.check_info_us)
        // Each region step scans one host with its own index (1 for US, 2 for Europe, 3 for Asia)
        // and waits 2 s before the next step.
        NetServer.scanConnection(URL_US,1)
        mHandler.postDelayed(
            object : Runnable {
                override fun run() {
                    checkEuroPing()
                }
            }, 2000
        )
    }
    private fun checkEuroPing() {
        findViewById<TextView>(R.id.net_check_info).setText(R.string.check_info_euro)
        NetServer.scanConnection(URL_EURO,2)
        mHandler.postDelayed(
            object : Runnable {
                override fun run() {
                    checkAsiaPing()
                }
            }, 2000
        )
    }
    private fun checkAsiaPing() {
        findViewById<TextView>(R.id.net_check_info).setText(R.string.check_info_asia)
        NetServer.scanConnection(URL_ASIA,3)
      mHandler.postDelayed(
            object : Runnable {
                override fun run() {
                    checkSignal()
                }
            }, 2000
        )
    }
    private fun checkSignal() {
        // This is stored before the network is read, so the general flag is set even when no SSID
        // is found.
        DataStore.publicStore.putBoolean("lastWifiChecked",true)
        findViewById<TextView>(R.id.net_check_info).setText(R.string.check_info_signal)
        val wifiInfo = NetServer.scanCurWifi(this)
        val ssid = wifiInfo.getName()
        // A null or empty name stores nothing. Otherwise the key embeds the SSID, so a network
        // named Home is stored as wifiIsCheckedHome.
        if(!TextUtils.isEmpty(ssid)){
            DataStore.publicStore.putBoolean("wifiIsChecked$ssid",true)
        }
      mHandler.postDelayed(
            object : Runnable {
                override fun run() {
                    checkSafety()
                }
            }, 1000
        )
    }
    private fun checkSafety() {
        // This step only changes the text; it starts no scan and leads to the result after 1 s.
        findViewById<TextView>(R.id.net_check_info).setText(R.string.check_info_safety)
        mHandler.postDelayed(
            object : Runnable {
                override fun run() {
                    goCheckedPrepare()
                }
            }, 1000
        )
    }

    private fun goCheckedPrepare(){
        // This is reported on every entry, including a call from onResume, before the guards below
        // run.
        ActionServer.report("WIFIED_IN_CHARGE")
        // A delayed step can still run after finish() and before onDestroy removes the pending
        // steps. This check ends the chain in that case.
        if(isDestroyed || isFinishing){
            return
        }
        val appOpenManager = AppOpenManager.getInstance()
        // When the app is not in the foreground, the result waits until this screen resumes.
        if(!appOpenManager.isInApp ){
            mCheckedPending = true
            return
        }
        // Both close and showErr lead to goChecked, so the user reaches the result whether or not
        // an ad appears; click and shown do nothing.
        InterServer.showIfAvailable(this,"CHECK_INTER",object : AdInnerServer.ShowListener{
            override fun click() {

            }

            override fun close() {
                ActionServer.report("WIFIED_IN_PACLOSE")
                goChecked()
            }

            override fun showErr() {
                ActionServer.report("WIFIED_IN_CHARGENO")
                goChecked()
            }

            override fun shown() {
            }

        })
    }
    private fun goChecked(){
        ActionServer.report("WIFI_RESULT")
        val wifiChecked = Intent(this, WifiCheckedActivity::class.java)
        // CLEAR_TOP closes any screens above an existing result screen in the task. Finishing here
        // keeps this screen off the back stack.
        wifiChecked.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(wifiChecked)
        finish()
    }
    private fun prepareAd(){
        InterServer.prepare(this,"CHECK_INTER")
        NativeServer.prepare(this,"CHECK_BAN")
    }
}
