/*
 * Shows a one-button notice with the stored spinYear and spinDay counts, formatted into the
 * spin_total_value string and styled through UiServer.setSpinFont. The text is filled in once, in
 * the constructor, so a count saved afterward appears only in a new instance. The single button
 * just dismisses the dialog, and nothing is reported back to the caller.
 */
package com.github.shadowsocks.widget

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.github.shadowsocks.preference.DataStore
import com.github.shadowsocks.server.UiServer
import proxy.vpn.network.safe.R

class SpinGetDialog(activity: Activity) {
    private val mCtx = activity
    private val mDlgView = LayoutInflater.from(activity).inflate(R.layout.layout_spin_get, null, false)
    private val mDlg = AlertDialog.Builder(activity).setView(mDlgView).create()
    private val mCloseView : View
    private val mGetInfoView : TextView
    init {
        mDlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDlg.setCanceledOnTouchOutside(false)
        mCloseView = mDlgView.findViewById(R.id.spin_get)
        mGetInfoView = mDlgView.findViewById(R.id.spin_get_value)

        mCloseView.setOnClickListener {
            closeDialog()
        }

        // If getInt yields null, 0 is shown instead, so an empty store gives a text built from 0
        // and 0.
        val spinYear = DataStore.publicStore.getInt("spinYear") ?: 0
        val spinDay = DataStore.publicStore.getInt("spinDay") ?: 0
        mGetInfoView.text = activity.getString(R.string.spin_total_value,spinYear, spinDay)
        UiServer.setSpinFont(activity, mGetInfoView)
    }

    internal fun closeDialog() {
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
