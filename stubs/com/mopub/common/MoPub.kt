// Stand-in for the MoPub SDK's MoPub entry point: initialization just finishes; the ad service can't be had here.
package com.mopub.common

import android.content.Context

object MoPub {
    @JvmStatic
    fun initializeSdk(context: Context, configuration: SdkConfiguration, listener: SdkInitializationListener?) =
        MoPubStub.post { listener?.onInitializationFinished() }
}

fun interface SdkInitializationListener {
    fun onInitializationFinished()
}
