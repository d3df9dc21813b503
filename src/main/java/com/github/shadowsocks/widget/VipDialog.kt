/*
 * Offers a VIP prompt whose HTML-formatted body comes from the vip_dlg_content string, with a
 * confirm button and a refuse button. The dialog is built once. Each show() call stores the
 * VipDialogResult to notify and, if the activity is still alive and the dialog is hidden, displays
 * it. Either button reports to that result, if one is set, and then dismisses the dialog.
 */
package com.github.shadowsocks.widget

import android.app.Activity
import android.app.AlertDialog
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import proxy.vpn.network.safe.R

class VipDialog(activity: Activity) {

    private val mDlg : AlertDialog
    private val mDlgView = LayoutInflater.from(activity).inflate(R.layout.layout_vip_dlg, null, false)
    private val mContentView : TextView = mDlgView.findViewById(R.id.vip_dlg_content)
    private val mConfirmView : View = mDlgView.findViewById(R.id.vip_dlg_btn)
    private val mCancelView : View = mDlgView.findViewById(R.id.vip_dlg_concel)
    internal var mDlgResult: VipDialogResult? = null
    init {
        mDlg = AlertDialog.Builder(activity).setView(mDlgView).create()
        mDlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDlg.setCanceledOnTouchOutside(false)

        mContentView.text = Html.fromHtml(activity.getString(R.string.vip_dlg_content))

        initListener()
    }

    private fun initListener() {
        mConfirmView.setOnClickListener {
            mDlgResult?.onRewardClick()
            vipClose()
        }
        mCancelView.setOnClickListener {
            mDlgResult?.onRefuse()
            vipClose()
        }
    }

    internal fun vipClose() {
        if (mDlg.isShowing)
            mDlg.dismiss()
    }

    fun show(activity: Activity, dlgResult: VipDialogResult) {
        // This is stored before the activity check, so even a call that shows nothing replaces the
        // callback used by later clicks.
        mDlgResult = dlgResult

        if (!activity.isDestroyed && !activity.isFinishing) {
            if (mDlg.isShowing) {
                return
            } else
                mDlg.show()
        }

    }

    fun isShown(): Boolean {
        return mDlg.isShowing
    }


    interface VipDialogResult {
        fun onRewardClick()
        fun onRefuse()
    }
}
