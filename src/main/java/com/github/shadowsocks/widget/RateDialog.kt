/*
 * Asks the user to rate the app with five star views and a close view. Tapping stars one to four
 * reports a low rating through RateResult. Tapping five opens the app's store page, and close only
 * dismisses. needAutoShow uses two DataStore flags to decide whether the dialog should open by
 * itself, and show sets one of them.
 */
package com.github.shadowsocks.widget

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import com.github.shadowsocks.preference.DataStore
import proxy.vpn.network.safe.R

/**
 * The callback comes in through the constructor. It is kept in a public var, so it can be replaced
 * or cleared later.
 */
class RateDialog(activity: Activity, dlgResult: RateResult) {
    var mDlgResult: RateResult? = null
    private val mCtx: Activity
    private val mDlgView: View
    private val mDlg: AlertDialog
    private val mRateOneView: View
    private val mRateTwoView: View
    private val mRateThreeView: View
    private val mRateFourView: View
    private val mRateFiveView: View
    private val mCancelView: View

    /**
     * Each star handler dismisses first and then reports. A rating of four calls onLowClick just
     * as a rating of one does.
     */
    private fun initListener() {
        mRateOneView.setOnClickListener {
            rateClose()
            mDlgResult?.onLowClick()
        }

        mRateTwoView.setOnClickListener {
            rateClose()
            mDlgResult?.onLowClick()
        }

        mRateThreeView.setOnClickListener {
            rateClose()
            mDlgResult?.onLowClick()
        }

        mRateFourView.setOnClickListener {
            rateClose()
            mDlgResult?.onLowClick()
        }

        mRateFiveView.setOnClickListener {
            rateClose()
            goRate()
        }

        mCancelView.setOnClickListener {
            rateClose()
        }
    }

    /**
     * "rateShown" is written whenever the activity is alive, even if the dialog is already
     * showing, so after any call needAutoShow returns false. If the activity is finishing, neither
     * the flag nor the dialog changes.
     */
    fun show() {
        if (!mCtx.isDestroyed && !mCtx.isFinishing) {
            DataStore.publicStore.putBoolean("rateShown", true)
            if (!mDlg.isShowing) {
                mDlg.show()
            }
        }
    }

    internal fun rateClose() {
        if (mDlg.isShowing) {
            mDlg.dismiss()
        }
    }

    /**
     * Builds a store details URL from this app's package name and opens it with an ACTION_VIEW
     * intent. It relies on some app on the device handling that intent.
     */
    internal fun goRate() {
        val packageName = mCtx.packageName
        val url = "http://play.google.com/store/apps/details?id=$packageName"
        mCtx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Every view lookup must finish before initListener runs, because the listeners are attached
     * to these non-null fields.
     */
    init {
        mDlgResult = dlgResult
        mCtx = activity
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_rate_dlg, null, false)
        mDlgView = view
        mDlg = AlertDialog.Builder(activity).setView(mDlgView).create()
        val window = mDlg.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDlg.setCanceledOnTouchOutside(false)

        mRateOneView = mDlgView.findViewById(R.id.star_one)
        mRateTwoView = mDlgView.findViewById(R.id.star_two)
        mRateThreeView = mDlgView.findViewById(R.id.star_three)
        mRateFourView = mDlgView.findViewById(R.id.star_four)
        mRateFiveView = mDlgView.findViewById(R.id.star_five)
        mCancelView = mDlgView.findViewById(R.id.rate_close)
        initListener()
    }

    interface RateResult {
        fun onLowClick()
    }

    companion object {
        /**
         * Returns true only when "rateShown" is still false and "vpnConnected" is true. Both flags
         * default to false, so a fresh install returns false.
         */
        fun needAutoShow(): Boolean {
            val rateShown = DataStore.publicStore.getBoolean("rateShown", false)
            val connected = DataStore.publicStore.getBoolean("vpnConnected", false)
            return !rateShown && connected
        }
    }
}
