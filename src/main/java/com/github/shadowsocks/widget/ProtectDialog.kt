/*
 * Shows a blocking dialog with a single button. It cannot be closed by an outside touch or the
 * back key, so that button is the only way out. show stores the callback and only then displays
 * the dialog, and pressing the button calls the callback first and then dismisses.
 */
package com.github.shadowsocks.widget

import android.app.Activity
import android.app.AlertDialog
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import proxy.vpn.network.safe.R

class ProtectDialog(activity: Activity) {
    private val mActivity: Activity = activity
    var mProResult: ProtectDialogResult? = null
    private val mDlg: AlertDialog
    private val mDlgView: View
    private val mDlgOkView: View

    /**
     * Checks isShowing before dismissing, so calling it when the dialog is already hidden does
     * nothing.
     */
    internal fun protectClose() {
        if (mDlg.isShowing) {
            mDlg.dismiss()
        }
    }

    interface ProtectDialogResult {
        fun onProtectOk()
    }

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_protect_dlg, null, false)
        mDlgView = view
        mDlg = AlertDialog.Builder(activity).setView(mDlgView).create()
        val window = mDlg.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDlg.setCanceledOnTouchOutside(false)

        // Consume the back key so the dialog cannot be dismissed with it
        mDlg.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }

        mDlgOkView = mDlgView.findViewById(R.id.protect_btn)
        mDlgOkView.setOnClickListener {
            mProResult?.onProtectOk()
            protectClose()
        }
    }

    /**
     * The callback is stored even when the activity is finishing or the dialog is already up. A
     * second call replaces the earlier callback without showing the dialog twice.
     */
    fun show(proResult: ProtectDialogResult) {
        this.mProResult = proResult
        if (!mActivity.isDestroyed && !mActivity.isFinishing && !mDlg.isShowing) {
            mDlg.show()
        }
    }
}
