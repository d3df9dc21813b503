/*
 * Shows a full-width popup pinned to the top of the screen whose icon, message and buttons depend
 * on the integer CIRCLE_TYPE extra, from 0 to 3. onCreate clears a posted notification and sets up
 * the window so touches outside it reach what lies behind. It then reads the type, and initView
 * binds the views before fillUi fills them and reports a show event. Cancel just finishes the
 * activity. Confirm reports click events, opens the screen for the type and then finishes as well.
 */
package com.github.shadowsocks.ui

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.utils.ActionServer

import proxy.vpn.network.safe.R

class CircleTipActivity : AppCompatActivity() {
    /**
     * Selects the popup variant, 0 to 3, in both fillUi and circleConfirm. A missing extra
     * defaults to 0.
     */
    private var mCurType: Int = 0
    private var mCircleIcon: ImageView? = null
    private var mCircleTip: TextView? = null
    private var mCircleCancel:TextView ?= null
    private var mCircleConfirm:Button ?= null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_circle_notification)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears the notification that leads to this popup, so it does not stay in the tray once
        // the popup is open.
        notificationManager.cancel(4002)
        // Full width and content height, pinned to the top, so the activity looks like a banner
        // rather than a full screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.TOP)
        window.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        // setFlags only changes the bits in its mask, so this second call keeps
        // FLAG_WATCH_OUTSIDE_TOUCH. NOT_TOUCH_MODAL passes outside touches to windows behind, and
        // WATCH_OUTSIDE_TOUCH still delivers an ACTION_OUTSIDE event to onTouchEvent.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        mCurType = intent.getIntExtra("CIRCLE_TYPE", 0)
        initView()
        fillUi()
    }

    private fun initView() {
        mCircleIcon = findViewById(R.id.circle_icon)
        mCircleTip = findViewById(R.id.circle_tips)
        mCircleCancel = findViewById(R.id.circle_cancel)
        mCircleConfirm = findViewById(R.id.circle_confirm)
        mCircleCancel?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                circleDismiss()
            }
        })
        mCircleConfirm?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                circleConfirm()
            }
        })
    }

    // Swallow touches that land outside the popup window
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && MotionEvent.ACTION_OUTSIDE == event.action) {
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun fillUi() {
        // Any type outside 0 to 3 leaves the layout's default icon and text, and no show event is
        // reported.
        when (mCurType) {
            0 -> {
                ActionServer.report("FULLSCN_1_SHOW")
                mCircleIcon?.setImageResource(R.mipmap.ic_circle_netpoor)
                // Only this message goes through Html.fromHtml, so only its string resource may
                // contain markup.
                mCircleTip?.text = Html.fromHtml(getString(R.string.circle_net_poor))
                mCircleCancel?.setText(R.string.vip_dlg_cancel)
                mCircleConfirm?.setText(R.string.circle_net_check)
            }
            1 -> {
                ActionServer.report("FULLSCN_2_SHOW")
                mCircleIcon?.setImageResource(R.mipmap.ic_circle_protect)
                mCircleTip?.text = getString(R.string.circle_protect)
                mCircleCancel?.setText(R.string.vip_dlg_cancel)
                mCircleConfirm?.setText(R.string.check_dlg_go)
            }
            2 -> {
                ActionServer.report("FULLSCN_3_SHOW")
                mCircleIcon?.setImageResource(R.mipmap.ic_circle_vip)
                mCircleTip?.text = getString(R.string.spin_noti_content)
                mCircleCancel?.setText(R.string.vip_dlg_cancel)
                mCircleConfirm?.setText(R.string.circle_vip_get)
            }
            3 -> {
                ActionServer.report("FULLSCN_4_SHOW")
                mCircleIcon?.setImageResource(R.mipmap.ic_circle_optimize)
                mCircleTip?.text = getString(R.string.circle_optimize)
                mCircleCancel?.setText(R.string.vip_dlg_cancel)
                mCircleConfirm?.setText(R.string.optimize)
            }
        }
    }

    private fun circleDismiss() {
        this.finish()
    }

    private fun circleConfirm() {
        when(mCurType) {
            0 -> {
                ActionServer.report("FULLSCN_1_CLICK")
                ActionServer.report("FULLSCN_1_ACT_CLICK")
                WifiCheckActivity.goWifiCheck(this, 2)
            }
            1 -> {
                ActionServer.report("FULLSCN_2_ACT_CLICK")
                ActionServer.report("FULLSCN_2_CLICK")
                ProxyActivity.goProxyAct(this)
            }
            2 -> {
                ActionServer.report("FULLSCN_3_ACT_CLICK")
                ActionServer.report("FULLSCN_3_CLICK")
                // Once the persisted spinShown flag is true, confirm just reports the clicks and
                // closes without opening the spin screen.
                if (needSpinShow()) {
                    SpinActivity.goSpin(this, "FROM_NOTIFY")
                }
            }
            3 -> {
                ActionServer.report("FULLSCN_4_CLICK")
                ActionServer.report("FULLSCN_4_ACT_CLICK")
                ProxyActivity.goProxyAct(this)
            }
        }
        // Runs for every type, so the popup always closes after confirm, even when no screen was
        // opened.
        circleDismiss()
    }

    private fun needSpinShow() : Boolean = !DataStore.publicStore.getBoolean("spinShown", false)
}
