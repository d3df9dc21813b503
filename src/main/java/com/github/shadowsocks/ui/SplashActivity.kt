/*
 * Shows a changing tip text for about two seconds, then opens ProxyActivity. If an app-open ad is
 * on screen at that moment, the ad's dismiss callback opens ProxyActivity instead. A main-thread
 * Handler drives the timing: onStart posts the start message after 200 ms, and startSplash shows
 * the tips and posts the go-main message 2 s later. onStop drops both messages, so the sequence
 * starts over on the next onStart. The activity registers with AppOpenManager in onCreate,
 * unregisters in onDestroy, and may preload an interstitial at launch.
 */
package com.github.shadowsocks.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.server.AppOpenManager
import com.github.shadowsocks.server.InterServer
import com.github.shadowsocks.server.NetServer
import com.github.shadowsocks.utils.ActionServer
import proxy.vpn.network.safe.R

class SplashActivity : AppCompatActivity(), AppOpenManager.AppOpenListener {
    private var mSplashTipView: TextView? = null
    private val MSG_GO_MAIN = 0x1000
    private val MSG_START_SPLASH = 0x1001
    private val mSplashTips: IntArray = IntArray(4)
    /**
     * The handler runs on the main looper so its callbacks can update views. It returns true for
     * every message, which marks each one as handled.
     */
    private val mHandler = Handler(Looper.getMainLooper(), Handler.Callback { it: Message ->
        if (it.what == MSG_GO_MAIN) {
            handleMainMsg()
        } else if (it.what == MSG_START_SPLASH) {
            startSplash()
        }
        return@Callback true
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_spalsh)
        AppOpenManager.getInstance().registerListener(this)
        mSplashTips[0] = R.string.splash_one
        mSplashTips[1] = R.string.splash_two
        mSplashTips[2] = R.string.splash_three
        mSplashTips[3] = R.string.splash_four
        mSplashTipView = findViewById(R.id.splash_tips)
        ActionServer.report("SPLASH_SHOW", NetServer.getPhoneBrand(),
            NetServer.getPhoneVersion())
        prepareMainAd()
    }

    override fun onStart() {
        super.onStart()
        // This is posted on every start, so coming back from the background replays the delay, the
        // tips and the timeout from the beginning.
        mHandler.sendEmptyMessageDelayed(MSG_START_SPLASH, 200)
    }

    override fun onStop() {
        super.onStop()
        mHandler.removeMessages(MSG_START_SPLASH)
        mHandler.removeMessages(MSG_GO_MAIN)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppOpenManager.getInstance().unRegisterListener(this)
    }

    private fun startSplash() {
        changeSplashTips(0)
        // Tips change at 0, 1, 2 and 3 s after start. With the 2 s timeout, at most the first
        // three are seen before goMain finishes this screen.
        mHandler.sendEmptyMessageDelayed(MSG_GO_MAIN, 2000L)
    }

    private fun handleMainMsg() {
        val openManager = AppOpenManager.getInstance()
        // While the app-open ad is showing, leaving is put off; openDismiss calls goMain once the
        // ad is closed.
        if (openManager.isOpenShowing) {
            return
        }
        goMain()
    }

    private fun goMain() {
        // The action is read from the launching intent before the local intent below shadows it. A
        // null intent or null action becomes empty and is then not copied over.
        val action =
            if (intent != null) {
                intent.action ?: ""
            } else {
                ""
            }
        val intent = Intent(this, ProxyActivity::class.java)
        // Clearing the task leaves ProxyActivity as the only screen, so pressing back does not
        // return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        if (!TextUtils.isEmpty(action)) {
            intent.action = action
        }
        startActivity(intent)
        finish()
    }

    private fun prepareMainAd(){
        ActionServer.report("SP_MAIN_AD_PREPARE")
        // The counter is decremented only in this local copy. A stored 4 gives 3 and preloads the
        // interstitial, while a stored 5 gives 4 and does not. A missing value gives -1, whose
        // remainder is -1, so nothing is preloaded.
        var lastMainProtect = DataStore.publicStore.getInt("lastMainProtect") ?: 0
        lastMainProtect --
        if(lastMainProtect % 3 == 0){
            InterServer.prepare(this,"MAIN_PRO_INTER")
        }
    }

    private fun changeSplashTips(index: Int) {
        // This stops after the last of the four tips. Otherwise it shows the current tip and
        // schedules the next one a second later.
        if (index >= mSplashTips.size) {
            return
        }
        mSplashTipView?.setText(mSplashTips[index])
        mHandler.postDelayed(object : Runnable {
            override fun run() {
                changeSplashTips(index + 1)
            }
        }, 1000L)
    }

    override fun openDismiss() {
        goMain()
    }

    override fun openShown() {

    }
}
