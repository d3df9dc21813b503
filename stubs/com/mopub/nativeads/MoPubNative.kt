// Stand-in for the MoPub SDK's MoPubNative: loads a plain test native ad; the ad service can't be had here.
package com.mopub.nativeads

import android.content.Context
import com.mopub.common.MoPubStub

class MoPubNative(context: Context, private val adUnitId: String, private val listener: MoPubNativeNetworkListener) {
    private lateinit var renderer: MoPubStaticNativeAdRenderer

    fun registerAdRenderer(renderer: MoPubStaticNativeAdRenderer) { this.renderer = renderer }

    fun makeRequest(requestParameters: RequestParameters?) = MoPubStub.post {
        if (MoPubStub.fails(adUnitId)) listener.onNativeFail(NativeErrorCode.NETWORK_NO_FILL)
        else listener.onNativeLoad(NativeAd(renderer))
    }

    interface MoPubNativeNetworkListener {
        fun onNativeLoad(ad: NativeAd?)
        fun onNativeFail(errorCode: NativeErrorCode?)
    }
}
