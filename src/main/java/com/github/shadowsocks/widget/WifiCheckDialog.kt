/*
 * Shows a Wi-Fi check prompt that can be left only through its two buttons, because outside
 * touches are ignored and the back key is swallowed. Both buttons send an ActionServer event and
 * dismiss the dialog. Only the confirm button also calls the WifiCheckDialogResult passed to the
 * latest show(). Nothing is displayed while the activity is finishing or destroyed.
 */
package com.github.shadowsocks.widget

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import com.github.shadowsocks.utils.ActionServer
import proxy.vpn.network.safe.R

class WifiCheckDialog(activity: Activity) {
    private val mActivity: Activity = activity
    private val mDlg : AlertDialog
    internal var mCheckResult: WifiCheckDialogResult? = null


    init {
        val mDlgView  = LayoutInflater.from(activity).inflate(R.layout.layout_wificheck_dlg,null,false)
        mDlg = AlertDialog.Builder(activity).setView(mDlgView).create()
        mDlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDlg.setCanceledOnTouchOutside(false)


        // Without this listener the back key would cancel the dialog, bypassing both buttons and
        // their reports.
        mDlg.setOnKeyListener(BackKeyListener)
        // Add listeners.
        mDlgView.findViewById<View>(R.id.check_dlg_btn).setOnClickListener {
            ActionServer.report("WIFI_DIALOG_CLICK")
            mCheckResult?.onCheckOk()
            checkClose()
        }
        mDlgView.findViewById<View>(R.id.check_dlg_cancel).setOnClickListener {
            // Cancel only reports and closes; WifiCheckDialogResult has no cancel callback.
            ActionServer.report("WIFI_DIALOG_CANCEL")
            checkClose()
        }

    }

    private object BackKeyListener : DialogInterface.OnKeyListener {
        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            // Returning true for every back event, key down and key up alike, consumes it. Other
            // keys pass through to the default handling.
            return keyCode == KeyEvent.KEYCODE_BACK
        }

    }


    internal fun checkClose() {
        if (mDlg.isShowing)
            mDlg.dismiss()
    }

    fun show(checkResult: WifiCheckDialogResult) {
        mCheckResult = checkResult
        if (!mActivity.isDestroyed && !mActivity.isFinishing) {
            if (!mDlg.isShowing)
                mDlg.show()
        }
    }

    interface WifiCheckDialogResult {
        fun onCheckOk()
    }
}
