/*
 * Builds a two-button modal prompt once in the constructor and lets show() reveal it any number of
 * times. Each button reports to a SpinCloseResult and then dismisses the dialog. show() does
 * nothing if the host activity is finishing or destroyed, or if the dialog is already up.
 */
package com.github.shadowsocks.widget

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import proxy.vpn.network.safe.R

class SpinCloseDialog(activity: Activity, result: SpinCloseDialog.SpinCloseResult) {
    private val mCtx = activity
    private val mDlgView = LayoutInflater.from(activity).inflate(R.layout.layout_spin_close, null, false)
    private val mDlg = AlertDialog.Builder(activity).setView(mDlgView).create()
    private val mCloseView : View
    private val mCancelView: View
    /**
     * The click listeners read this at click time, so reassigning it redirects later clicks.
     */
    internal var mDlgResult = result
    init {
        mDlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDlg.setCanceledOnTouchOutside(false)
        mCloseView = mDlgView.findViewById(R.id.spin_close)
        mCancelView = mDlgView.findViewById(R.id.spin_cancel_btn)

        mCloseView.setOnClickListener {
            mDlgResult.closeClick()
            closeDialog()
        }
        mCancelView.setOnClickListener {
            mDlgResult.confirmClick()
            closeDialog()
        }
    }


    interface SpinCloseResult {
        fun confirmClick()
        fun closeClick()
    }

    internal fun closeDialog() {
        // The isShowing guard makes closing an already-hidden dialog a no-op.
        if (mDlg.isShowing)
            mDlg.dismiss()
    }

    fun show() {
        if (!mCtx.isDestroyed && !mCtx.isFinishing) {
            if (!mDlg.isShowing) {
                mDlg.show()
            }
        }
    }
}
