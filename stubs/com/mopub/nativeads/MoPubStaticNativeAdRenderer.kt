// Stand-in for the MoPub SDK's MoPubStaticNativeAdRenderer: inflates the binder's layout and fills it with the test ad; the ad service can't be had here.
package com.mopub.nativeads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class MoPubStaticNativeAdRenderer(private val viewBinder: ViewBinder) {
    fun createAdView(context: Context, parent: ViewGroup?): View =
        LayoutInflater.from(context).inflate(viewBinder.layoutId, parent, false)

    internal fun renderAdView(view: View) {
        view.findViewById<TextView>(viewBinder.titleId)?.text = "Test Ad"
        view.findViewById<TextView>(viewBinder.textId)?.text = "This is a test ad."
        view.findViewById<TextView>(viewBinder.callToActionId)?.text = "Open"
    }
}
