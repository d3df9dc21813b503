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
    internal var mProResult: ProtectDialogResult? = null


    init {
        val mDlgView  = LayoutInflater.from(activity).inflate(R.layout.layout_wificheck_dlg,null,false)
        mDlg = AlertDialog.Builder(activity).setView(mDlgView).create()
        mDlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDlg.setCanceledOnTouchOutside(false)


        // With outside taps disabled, this leaves the two buttons as the only way to close the
        // dialog.
        mDlg.setOnKeyListener(BackKeyListener)
        // Add listeners.
        mDlgView.findViewById<View>(R.id.check_dlg_btn).setOnClickListener {
            ActionServer.report("WIFI_DIALOG_CLICK")
            mProResult?.onProtectOk()
            protectClose()
        }
        mDlgView.findViewById<View>(R.id.check_dlg_cancel).setOnClickListener {
            // Cancel only reports and closes; ProtectDialogResult has no cancel callback.
            ActionServer.report("WIFI_DIALOG_CANCEL")
            protectClose()
        }

    }

    /**
     * Consumes every back key event, both down and up, so back never cancels the dialog.
     */
    private object BackKeyListener : DialogInterface.OnKeyListener {
        override fun onKey(di: DialogInterface?, i: Int, event: KeyEvent?): Boolean {
            return i == KeyEvent.KEYCODE_BACK
        }

    }


    internal fun protectClose() {
        if (mDlg.isShowing)
            mDlg.dismiss()
    }

    fun show(proResult: ProtectDialogResult) {
        // Replaced on every call, even when the dialog is already up or the activity is finishing.
        mProResult = proResult
        if (!mActivity.isDestroyed && !mActivity.isFinishing) {
            if (!mDlg.isShowing)
                mDlg.show()
        }
    }

    interface ProtectDialogResult {
        fun onProtectOk()
    }
}
