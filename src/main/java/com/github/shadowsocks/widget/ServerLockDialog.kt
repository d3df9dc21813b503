package com.github.shadowsocks.widget

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import proxy.vpn.network.safe.R

/**
 * Only outside touches are blocked. With no key listener, the back key can still cancel this
 * dialog without calling onConfirmClick.
 */
class ServerLockDialog(activity: Activity) {
    private val mActivity: Activity = activity
    var mDlgResult: ServerLockDialogResult? = null
    private val mDlg: AlertDialog
    private val mDlgView: View
    private val mConfirmView: View

    private fun initListener() {
        mConfirmView.setOnClickListener {
            // The confirm callback fires before the dialog is dismissed.
            mDlgResult?.onConfirmClick()
            lockClose()
        }
    }

    internal fun lockClose() {
        if (mDlg.isShowing) {
            mDlg.dismiss()
        }
    }

    interface ServerLockDialogResult {
        fun onConfirmClick()
    }

    init {
        val view = LayoutInflater.from(activity).inflate(R.layout.layout_sever_lock_dlg, null, false)
        mDlgView = view
        mDlg = AlertDialog.Builder(activity).setView(mDlgView).create()
        mDlg.setCanceledOnTouchOutside(false)
        
        mConfirmView = mDlgView.findViewById(R.id.server_lock_btn)
        initListener()
    }

    fun show(dlgResult: ServerLockDialogResult) {
        // The listener is stored even when the dialog is not shown because the activity is ending
        // or it is already visible.
        this.mDlgResult = dlgResult
        if (!mActivity.isDestroyed && !mActivity.isFinishing && !mDlg.isShowing) {
            mDlg.show()
        }
    }
}
